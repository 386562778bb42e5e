/*
 * Outcome of an image operation, read through a blocking get, a get bounded by a timeout, or a
 * completion listener.
 */
package com.evlavio.cubicprints.image.api;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface ImageResult {
    enum Status {
        Ok
        , ImageError
        , InternalError
    }

    Status get();
    Status get(long timeout, TimeUnit unit);

    void setCompleteListener(Consumer<Status> listener);
}
