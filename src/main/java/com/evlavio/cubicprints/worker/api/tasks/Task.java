package com.evlavio.cubicprints.worker.api.tasks;

/**
 * One queued job: its delivery id and its message text.
 */
public abstract class Task {
    public final long id;
    public final String message;

    public Task(long id, String message) {
        this.id = id;
        this.message = message;
    }
}
