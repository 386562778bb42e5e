/*
 * Wraps an S3 upload already started by the transfer manager and keeps the object key it was
 * given. Callers may attach a progress listener and then call waitForCompletion, which blocks and
 * records Ok or Error, or throws. getStoragePath returns the key.
 */
package com.evlavio.cubicprints.worker.storage.awss3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.event.ProgressListener;
import com.evlavio.cubicprints.worker.api.storage.ProgressEvent;
import com.evlavio.cubicprints.worker.api.storage.StorageServiceException;
import com.evlavio.cubicprints.worker.api.storage.Upload;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadImpl implements Upload {

  private static final Logger LOG = LoggerFactory.getLogger(UploadImpl.class);

  private Status status;

  private String path;
  private com.amazonaws.services.s3.transfer.Upload delegate;

  public UploadImpl(String path, com.amazonaws.services.s3.transfer.Upload delegate) {
    this.path = path;
    this.delegate = delegate;
  }

  @Override
  public void setProgressListener(Consumer<ProgressEvent> listener) {
    // The transfer is already running, so events before this call are missed. The listener must be
    // non-null because it is invoked without a check.
    delegate.addProgressListener((ProgressListener) e -> listener.accept(new ProgressEvent() {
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
      status = Status.Ok;
    } catch (InterruptedException ex) {
      // An interruption surfaces as a RuntimeException, not as the declared InterruptedException.
      throw new RuntimeException(ex);
    } catch (AmazonServiceException ex) {
      LOG.error("Error message: {}", ex.getErrorMessage());
      LOG.error("HTTP status code: {}", ex.getStatusCode());
      LOG.error("AWS error code: {}", ex.getErrorCode());
      LOG.error("Error type: {}", ex.getErrorType());
      LOG.error("Request ID: {}", ex.getRequestId());
      throw new RuntimeException(ex);
    } catch (AmazonClientException ex) {
      // Client-side failures are recorded as Status.Error instead of being thrown, and status
      // stays null until waitForCompletion ends.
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
    return path;
  }
}
