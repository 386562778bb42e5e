/*
 * Copies a local file into its storage location in one blocking step and records the outcome as a
 * status. The caller runs waitForCompletion before reading getStatus, which is null until then,
 * while getStoragePath returns the target path as soon as the object exists.
 */
package com.evlavio.cubicprints.worker.storage.fs;

import com.evlavio.cubicprints.worker.api.storage.ProgressEvent;
import com.evlavio.cubicprints.worker.api.storage.StorageServiceException;
import com.evlavio.cubicprints.worker.api.storage.Upload;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadImpl implements Upload {

    private static final Logger LOG = LoggerFactory.getLogger(UploadImpl.class);

    private File src;
    private File dst;
    private Status status;

    public UploadImpl(File src, File dst) {
        this.src = src;
        this.dst = dst;
    }

    @Override
    public void setProgressListener(Consumer<ProgressEvent> listener) {
        // no-op, progress is not reported
    }

    @Override
    public void waitForCompletion() throws InterruptedException, StorageServiceException {
        // auto create path
        dst.mkdirs();
        try {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            status = Status.Ok;
        } catch (IOException ex) {
            // Failures are logged and reported only through the Error status, not thrown to the
            // caller.
            LOG.error("Error message: {}", ex.getMessage());
            status = Status.Error;
        }
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getStoragePath() {
        return dst.toPath().toString();
    }
}
