/*
 * Checks that many Guards completed after creation leave behind neither blocked common-pool work
 * nor extra live threads, and that a Guard never completed times out.
 */
package com.evlavio.cubicprints.worker.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class GuardTest {

    @Test
    void completedGuardsHoldNoThread() throws Exception {
        Guard waiting = new Guard();
        int threads = Thread.activeCount();
        List<Guard> guards = new ArrayList<>();
        // This creates ten more guards than the common pool's parallelism. With a parallelism of
        // 3, for example, 13 guards are made.
        for (int i = 0; i < ForkJoinPool.getCommonPoolParallelism() + 10; i++) {
            guards.add(new Guard());
        }
        Thread.sleep(200);
        guards.forEach(Guard::complete);
        // the common pool still runs a task, and no thread sleeps on for the completed guards
        assertEquals(1, CompletableFuture.supplyAsync(() -> 1).get(5, TimeUnit.SECONDS));
        // Allows a few threads for pool growth but fails once 10 or more threads have been added
        // since the count at the start.
        assertTrue(Thread.activeCount() - threads < 10, Thread.activeCount() - threads + " more threads");
        // The guard made first is never completed, so waiting on it for 100 ms must end in a
        // TimeoutException.
        assertThrows(TimeoutException.class, () -> waiting.guard(100, TimeUnit.MILLISECONDS));
    }
}
