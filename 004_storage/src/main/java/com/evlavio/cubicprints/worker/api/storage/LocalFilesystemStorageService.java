/*
 * Implements StorageService with plain file copies under a root directory, so each path names a
 * file relative to rootDir. download and upload do no I/O themselves. Each returns a handle whose
 * waitForCompletion performs the whole copy on the calling thread, overwriting any existing target
 * and keeping file attributes. Progress listeners are accepted but never called, and copy failures
 * surface as StorageServiceException.
 */
package com.evlavio.cubicprints.worker.api.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

public class LocalFilesystemStorageService implements StorageService {

    private File rootDir;

    public LocalFilesystemStorageService(File rootDir) {
        this.rootDir = rootDir;
    }

    @Override
    public Download download(String path, File file) throws StorageServiceException {

        return new Download() {
            // Ignored, since a single Files.copy call reports no progress.
            @Override
            public void setProgressListener(Consumer<ProgressEvent> listener) {
            }

            @Override
            public void waitForCompletion() throws InterruptedException, StorageServiceException {
                // The source is resolved only when waited on, so a file that appears after
                // download() returns is still found.
                File src = new File(rootDir, path);
                try {
                    Files.copy(src.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES);
                } catch (IOException ex) {
                    throw new StorageServiceException(ex);
                }
            }
        };
    }

    @Override
    public Upload upload(String path, File file, String... options) throws StorageServiceException {
        return new Upload() {
            @Override
            public void setProgressListener(Consumer<ProgressEvent> listener) {
            }

            @Override
            public void waitForCompletion() throws InterruptedException, StorageServiceException {
                File dst = new File(rootDir, path);
                dst.mkdirs();
                try {
                    Files.copy(file.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES);
                } catch (IOException ex) {
                    throw new StorageServiceException(ex);
                }
            }
        };
    }
}
