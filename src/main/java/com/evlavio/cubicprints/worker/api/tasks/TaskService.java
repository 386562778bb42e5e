/*
 * Closable blocking queue of tasks, plus per-task ack, reject and cancel calls.
 */
package com.evlavio.cubicprints.worker.api.tasks;

import java.util.concurrent.BlockingQueue;

public interface TaskService<T> extends BlockingQueue<T>, AutoCloseable {

  void ack(T task);

  void reject(T task);

  void cancel(T task);
}
