/*
 * Hands out increasing numbers starting at 1, one per call, with calls synchronized.
 */
package com.evlavio.cubicprints.worker.utils;

public class Counter {
    private int count = 0;

    public synchronized int count() {
        count++;
        return count;
    }
}
