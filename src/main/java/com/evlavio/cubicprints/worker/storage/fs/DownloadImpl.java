/*
 * Copies one stored file to a local destination in a single blocking step and records the outcome
 * as a status. The copy runs only inside waitForCompletion, so callers create the object, call
 * waitForCompletion, then read getStatus and getFile.
 */
package com.evlavio.cubicprints.worker.storage.fs;

import com.evlavio.cubicprints.worker.api.storage.Download;
import com.evlavio.cubicprints.worker.api.storage.ProgressEvent;
import com.evlavio.cubicprints.worker.api.storage.StorageServiceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadImpl implements Download {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadImpl.class);

    private File src;
    private File dst;
    /**
     * Null until waitForCompletion has run; after that it is Ok, NotFound or Error.
     */
    private Status status;

    public DownloadImpl(File src, File dst) {
        this.src = src;
        this.dst = dst;
    }

    @Override
    public void setProgressListener(Consumer<ProgressEvent> listener) {
        // no-op, progress is not reported
    }

    @Override
    public void waitForCompletion() throws InterruptedException, StorageServiceException {
        try {
            // Overwrites any existing destination and carries over source attributes such as the
            // modification time; a missing source surfaces as NoSuchFileException and becomes
            // NotFound, while other I/O failures are logged and become Error instead of being
            // thrown.
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            status = Status.Ok;
        } catch (FileNotFoundException | NoSuchFileException ex) {
            status = Status.NotFound;
        } catch (IOException ex) {
            LOG.error("Error message: {}", ex.getMessage());
            status = Status.Error;
        }
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public File getFile() {
        return dst;
    }
}
