/*
 * Adapts a CompletableFuture of Status to the ImageResult interface, so that a failure while
 * waiting comes back as InternalError rather than being thrown.
 */
package com.evlavio.cubicprints.worker.image.imagemagick;

import com.evlavio.cubicprints.image.api.ImageResult;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class CompletableFutureImageResult implements ImageResult {

  private final CompletableFuture<Status> future;

  public CompletableFutureImageResult(CompletableFuture<Status> future) {
    this.future = future;
  }

  @Override
  public Status get() {
    try {
      return this.future.get();
    } catch (Exception ex) {
      // Any exception, such as interruption or a future that completed exceptionally, is reported
      // as InternalError instead of propagating.
      return Status.InternalError;
    }
  }

  @Override
  public Status get(long timeout, TimeUnit unit) {
    try {
      return this.future.get(timeout, unit);
    } catch (Exception ex) {
      // A timeout is reported as InternalError too, so callers can't tell it apart from other
      // failures.
      return Status.InternalError;
    }
  }

  @Override
  public void setCompleteListener(Consumer<Status> listener) {
    // thenAccept calls the listener only if the future completes normally.
    this.future.thenAccept(listener);
  }
}
