/*
 * Checked exception for a storage operation, optionally wrapping a cause.
 */
package com.evlavio.cubicprints.worker.api.storage;

public class StorageServiceException extends Exception {
    public StorageServiceException() {
    }

    public StorageServiceException(Throwable cause) {
        super(cause);
    }
}
