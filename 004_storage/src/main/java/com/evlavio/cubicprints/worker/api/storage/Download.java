/*
 * Handle for fetching a stored file locally, with progress callbacks and a blocking wait.
 */
package com.evlavio.cubicprints.worker.api.storage;

import java.util.function.Consumer;

public interface Download {

    void setProgressListener(Consumer<ProgressEvent> listener);

    void waitForCompletion() throws InterruptedException, StorageServiceException;

}
