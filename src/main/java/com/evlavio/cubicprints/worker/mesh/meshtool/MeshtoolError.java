/*
 * Unchecked Error subtype for meshtool failures, offering the four standard Throwable constructor
 * forms, so callers need not declare it.
 */
package com.evlavio.cubicprints.worker.mesh.meshtool;

public class MeshtoolError extends Error {
    public MeshtoolError(Throwable cause) {
        super(cause);
    }

    public MeshtoolError() {
    }

    public MeshtoolError(String message) {
        super(message);
    }

    public MeshtoolError(String message, Throwable cause) {
        super(message, cause);
    }
}
