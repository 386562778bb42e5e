/*
 * Describes a pending file download: a caller sets a listener, blocks in waitForCompletion, then
 * reads the status and resulting file.
 */
package com.evlavio.cubicprints.worker.api.storage;

import java.io.File;
import java.util.function.Consumer;

public interface Download {
    void setProgressListener(Consumer<ProgressEvent> listener);

    void waitForCompletion() throws InterruptedException, StorageServiceException;

    Status getStatus();

    File getFile();

    public enum Status {
        Ok,
        NotFound,
        Error
    }
}
