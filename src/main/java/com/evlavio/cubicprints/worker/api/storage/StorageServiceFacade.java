/*
 * Combines several storage services behind one: downloads go through an ordered list of services,
 * and uploads all go to a single service. A download call does no work itself; it returns a handle
 * whose waitForCompletion asks each listed service in order for its own download, forwards the
 * listener, blocks on it and stops at the first Ok or Error result. NotFound moves on to the next
 * service, so a file missing everywhere ends as NotFound.
 */
package com.evlavio.cubicprints.worker.api.storage;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class StorageServiceFacade implements StorageService {
    private final List<StorageService> downloadServices;
    private final StorageService uploadService;

    public StorageServiceFacade(List<StorageService> downloadServices, StorageService uploadService) {
        // The read-only list is shared by every download handle created here, and its order
        // decides which service is tried first.
        this.downloadServices = Collections.unmodifiableList(downloadServices);
        this.uploadService = uploadService;
    }

    @Override
    public Download download(String src, File dir, String filename) {
        // Nothing is fetched here; the work happens when the caller invokes waitForCompletion on
        // the returned handle.
        return new DownloadImpl(downloadServices, src, dir, filename);
    }

    @Override
    public Upload upload(File file, Map<String, Object> options) throws StorageServiceException {
        return this.uploadService.upload(file, options);
    }

    @Override public Download download(String src, File dir) {
        return new DownloadImpl(downloadServices, src, dir);
    }

    /**
     * Tries each download service in turn until one succeeds or reports an error.
     */
    private static class DownloadImpl implements Download {
        // clients progress listener.
        private Consumer<ProgressEvent> listener;
        // status of a download.
        private Status status;
        // external source
        private String source;
        // local directory where to save downloaded file.
        private File dir;
        // target filename.
        private String filename;
        // downloaded file.
        private File file;
        // services chain.
        private List<StorageService> chain;
        // number of retries on error.
        private Integer reconnectionLimit = 2;

        public DownloadImpl(List<StorageService> downloadServices, String source, File dir) {
            this.chain = downloadServices;
            this.source = source;
            this.dir = dir;
            this.filename = null;
        }

        public DownloadImpl(List<StorageService> downloadServices, String source, File dir, String filename) {
            this.chain = downloadServices;
            this.source = source;
            this.dir = dir;
            this.filename = filename;
        }

        public void setProgressListener(Consumer<ProgressEvent> listener) {
            this.listener = listener;
        }

        public void waitForCompletion() throws InterruptedException, StorageServiceException {
            for (StorageService service : chain) {
                Download download;
                // A null filename selects the two-argument download, which leaves naming to the
                // service.
                if (null != this.filename) {
                    download = service.download(this.source, this.dir, this.filename);
                } else {
                    download = service.download(this.source, this.dir);
                }

                // Set before blocking so that progress from every attempted service reaches the
                // caller's one listener.
                if (null != this.listener) {
                    download.setProgressListener(this.listener);
                }

                download.waitForCompletion();

                // Ok keeps the file and stops; Error stops without trying later services; NotFound
                // records its status and falls through to continue. Example: with services A and
                // B, A returns NotFound and then B returns Ok, which leaves status Ok with B's
                // file. If the chain is empty, status and file stay null.
                switch (download.getStatus()) {
                    case Ok:
                        this.status = Status.Ok;
                        this.file = download.getFile();
                        return;
                    case Error:
                        this.status = Status.Error;
                        return;
                    case NotFound:
                        this.status = Status.NotFound;
                    default:
                        continue; // try next service
                }
            }
        }

        /**
         * Null until waitForCompletion has run and at least one service has answered.
         */
        public Status getStatus() {
            return this.status;
        }

        public File getFile() {
            return this.file;
        }

        private void statusHandler(Download download) throws StorageServiceException, InterruptedException {
            switch (download.getStatus()) {
                case Ok:
                    this.status = Status.Ok;
                    this.file = download.getFile();
                    break;
                case Error:
                    this.status = Status.Error;
                    if (this.reconnectionLimit > 0) {
                        this.reconnectionLimit--;
                        download.waitForCompletion();
                        statusHandler(download);
                        this.status = Status.NotFound;
                    }
                    break;
                case NotFound:
                    this.status = Status.NotFound;
                default:
                    break;
            }
        }
    }
}
