/*
 * Fetches files from, and stores files into, one S3 bucket through a TransferManager that every
 * call shares. download and upload each build an S3 request and hand it to the manager, which
 * starts the transfer at once. Each returns a wrapper whose listener and wait methods forward to
 * the SDK transfer. Upload options come in as flat key-value pairs, are parsed into a map and
 * become object metadata. Callers learn the outcome only from waitForCompletion: S3 service errors
 * are logged and rethrown unchecked, other client errors become StorageServiceException, and for
 * uploads the source stream is closed there.
 */
package com.evlavio.cubicprints.worker.api.storage;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsS3StorageService implements StorageService {

    private static final Logger LOG = LoggerFactory.getLogger(AwsS3StorageService.class);

    /**
     * Option keys are matched exactly and case-sensitively against the entries of the upload
     * options array.
     */
    private static final String CACHE_CONTROL_OPTIONS_KEY = "Cache-Control";
    private static final String ACCESS_CONTROL_OPTIONS_KEY = "Access-Control";

    /**
     * S3 reads a canned ACL name, such as public-read, from this request header.
     */
    private static final String ACL_HEADER_KEY = "x-amz-acl";

    private TransferManager manager;
    /**
     * Every request targets this bucket; the src and dst arguments are object keys within it.
     */
    private String bucket;

    public AwsS3StorageService(TransferManager manager, String bucket) {
        this.manager = manager;
        this.bucket = bucket;
    }

    @Override
    public Download download(String src, File file) {

        GetObjectRequest request = new GetObjectRequest(bucket, src);
        // The manager returns immediately while the SDK writes the object into file in the
        // background.
        com.amazonaws.services.s3.transfer.Download delegate = manager.download(request, file);

        return new Download() {
            @Override
            public void setProgressListener(Consumer<ProgressEvent> listener) {
                // Each call adds one more SDK listener, and earlier listeners stay registered, so
                // each SDK event is wrapped and delivered to every listener added so far.
                delegate.addProgressListener(e -> listener.accept(new ProgressEvent() {
                    @Override
                    public String getDescription() {
                        return e.toString();
                    }

                    @Override
                    public Double getProgress() {
                        // Reads the transfer's live progress when called, not when the event
                        // fired; 512 of 2048 bytes gives 25.0.
                        return delegate.getProgress().getPercentTransferred();
                    }
                }));
            }

            @Override
            public void waitForCompletion() throws InterruptedException, StorageServiceException {
                try {
                    delegate.waitForCompletion();
                } catch (AmazonServiceException ex) {
                    LOG.error("Error message: {}", ex.getErrorMessage());
                    LOG.error("HTTP status code: {}", ex.getStatusCode());
                    LOG.error("AWS error code: {}", ex.getErrorCode());
                    LOG.error("Error type: {}", ex.getErrorType());
                    LOG.error("Request ID: {}", ex.getRequestId());
                    // Callers see an unchecked RuntimeException here, not StorageServiceException,
                    // after the S3 details are logged.
                    throw new RuntimeException(ex);
                } catch (AmazonClientException ex) {
                    throw new StorageServiceException(ex);
                }
            }
        };

    }

    @Override
    public Upload upload(String dst, File file, String[] options) throws StorageServiceException {

        final Map<String, String> _options = parseOptions(options);

        // The stream is opened before the request is built and closed only in the returned
        // Upload's waitForCompletion.
        FileInputStream fis = getFileInputStream(file);

        ObjectMetadata meta = new ObjectMetadata();
        // With the length known, the SDK can stream the file instead of reading it all to learn
        // its size.
        meta.setContentLength(file.length());

        String cacheControl = _options.get(CACHE_CONTROL_OPTIONS_KEY);
        if (null != cacheControl) {
            meta.setCacheControl(cacheControl);
        }

        String accessControl = _options.get(ACCESS_CONTROL_OPTIONS_KEY);
        if (null != accessControl) {
            // The Access-Control option value is passed through unchanged as the canned ACL.
            meta.setHeader(ACL_HEADER_KEY, accessControl);
        }

        PutObjectRequest request = new PutObjectRequest(bucket, dst, fis, meta);
        // The upload begins now; a caller that never waits also never closes fis.
        com.amazonaws.services.s3.transfer.Upload delegate = manager.upload(request);
        return new Upload() {
            @Override
            public void setProgressListener(Consumer<ProgressEvent> listener) {
                delegate.addProgressListener(e -> listener.accept(new ProgressEvent() {
                    @Override
                    public String getDescription() {
                        return e.toString();
                    }

                    @Override
                    public Double getProgress() {
                        return delegate.getProgress().getPercentTransferred();
                    }
                }));
            }

            @Override
            public void waitForCompletion() throws InterruptedException, StorageServiceException {
                try {
                    delegate.waitForCompletion();
                } catch (AmazonServiceException ex) {
                    LOG.error("Error message: {}", ex.getErrorMessage());
                    LOG.error("HTTP status code: {}", ex.getStatusCode());
                    LOG.error("AWS error code: {}", ex.getErrorCode());
                    LOG.error("Error type: {}", ex.getErrorType());
                    LOG.error("Request ID: {}", ex.getRequestId());
                    throw new RuntimeException(ex);
                } catch (AmazonClientException ex) {
                    throw new StorageServiceException(ex);
                } finally {
                    // The stream is closed only after the transfer has ended, whether it finished,
                    // failed or was interrupted.
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // An exception thrown here replaces any exception already leaving the try
                        // block, and it carries no cause.
                        throw new StorageServiceException();
                    }
                }
            }
        };

    }

    /**
     * A missing or unreadable file fails at upload() time rather than at waitForCompletion.
     */
    private FileInputStream getFileInputStream(File file) throws StorageServiceException {
        try {
            FileInputStream fis = new FileInputStream(file);
            return fis;
        } catch (IOException ex) {
            throw new StorageServiceException(ex);
        }
    }

    /**
     * Recognised keys store the next entry as their value, and a repeated key overwrites its
     * earlier value; {"Cache-Control","max-age=60","Foo"} visits j=0 and stores max-age=60 with
     * j=1, then re-reads index 1 as a key, skips it and "Foo" by default, ending at j=3.
     */
    private Map<String, String> parseOptions(String[] options) {
        Map<String, String> map = new HashMap<>();
        for (int j = 0; j < options.length; ) {
            switch (options[j]) {
                case CACHE_CONTROL_OPTIONS_KEY:
                    j++;
                    map.put(CACHE_CONTROL_OPTIONS_KEY, options[j]);
                    break;
                case ACCESS_CONTROL_OPTIONS_KEY:
                    j++;
                    map.put(ACCESS_CONTROL_OPTIONS_KEY, options[j]);
                    break;
                // Unrecognised entries, including values revisited as keys, are skipped one at a
                // time.
                default:
                    j++;
                    break;
            }
        }
        return map;
    }
}
