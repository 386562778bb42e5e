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

    // Stays pending until complete() is called or the sleep runs out
    private CompletableFuture<Void> future = CompletableFuture.supplyAsync(() -> {
        try {
            Thread.sleep(FOREVER);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    });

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
