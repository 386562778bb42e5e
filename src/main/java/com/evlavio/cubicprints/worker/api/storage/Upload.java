package com.evlavio.cubicprints.worker.api.storage;

import java.util.function.Consumer;

/**
 * Handle for a file upload: attach a progress listener, block until done, then read its status and
 * storage path.
 */
public interface Upload {
    void setProgressListener(Consumer<ProgressEvent> listener);

    void waitForCompletion() throws InterruptedException, StorageServiceException;

    String getStoragePath();

    Status getStatus();

    public enum Status {
        Ok,
        Error
    }
}
