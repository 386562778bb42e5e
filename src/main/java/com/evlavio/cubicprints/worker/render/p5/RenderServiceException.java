/*
 * Unchecked exception for render failures, so callers of render and get need not declare it. Each
 * constructor passes its arguments straight to RuntimeException.
 */
package com.evlavio.cubicprints.worker.render.p5;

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
