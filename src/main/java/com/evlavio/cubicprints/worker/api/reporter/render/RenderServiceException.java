/*
 * Unchecked exception for render failures that offers each RuntimeException constructor;
 * RenderImpl uses the cause-only one to wrap interruption, execution and timeout exceptions, which
 * callers need not catch.
 */
package com.evlavio.cubicprints.worker.api.reporter.render;

public class RenderServiceException extends RuntimeException {

    public RenderServiceException() {
    }

    public RenderServiceException(String message) {
        super(message);
    }

    public RenderServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RenderServiceException(Throwable cause) {
        super(cause);
    }

    public RenderServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
