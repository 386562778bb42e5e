/*
 * Supplies the same task forever: take ignores the inherited queue and never blocks, while ack,
 * reject, cancel and close do nothing.
 */
package com.evlavio.cubicprints.worker.api.tasks;

import java.util.concurrent.LinkedBlockingQueue;

public class MockTaskService extends LinkedBlockingQueue<Task> implements TaskService<Task> {

  @Override
  public Task take() throws InterruptedException {
    // Builds a new task, id 1, each call.
    return new Task(1,
        "{\"job_id\": 1, \"product_id\": 1, \"source\":\"https://storage.example/uploads/Швейная шестерня.STL\"}") {
    };
  }

  @Override
  public void close() throws Exception {

  }

  @Override
  public void reject(Task task) {

  }

  @Override
  public void cancel(Task task) {

  }

  @Override
  public void ack(Task task) {

  }

}
