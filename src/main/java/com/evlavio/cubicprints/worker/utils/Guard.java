package com.evlavio.cubicprints.worker.utils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Guard {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour; after it the future completes on its own.
     */
    private static long FOREVER = 60 * 60 * 1000;

    // Stays pending until complete() is called or the hour runs out; no thread waits for it
    private CompletableFuture<Void> future = new CompletableFuture<Void>().completeOnTimeout(null, FOREVER, TimeUnit.MILLISECONDS);

    public void complete() {
        future.complete(null);
    }

    /**
     * Returns once complete() was called or the hour passed; otherwise throws TimeoutException
     * after the given wait.
     */
    public void guard(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        future.get(timeout, unit);
    }
}
