/*
 * Runs one S3 object download into a local file and turns the outcome into a status. Nothing is
 * transferred until waitForCompletion, which starts the transfer, attaches any listener set
 * beforehand and blocks. It then records Ok, NotFound or Error, or it throws.
 */
package com.evlavio.cubicprints.worker.storage.awss3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.evlavio.cubicprints.worker.api.storage.Download;
import com.evlavio.cubicprints.worker.api.storage.ProgressEvent;

import java.io.File;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadImpl implements Download {

  private static final Logger LOG = LoggerFactory.getLogger(DownloadImpl.class);

  private Status status;
  private File file;

  private TransferManager manager;
  private GetObjectRequest request;
  private Consumer<ProgressEvent> listener;

  public DownloadImpl(TransferManager manager, GetObjectRequest request, File file) {
    this.manager = manager;
    this.request = request;
    this.file = file;
  }

  @Override
  public void setProgressListener(Consumer<ProgressEvent> listener) {
    this.listener = listener;
  }

  @Override
  public void waitForCompletion() {
    try {
      // The transfer begins here, so the listener must be set before this call to be attached.
      final com.amazonaws.services.s3.transfer.Download delegate = manager.download(request, file);
      if (null != listener) {
        delegate.addProgressListener((ProgressListener) e -> listener.accept(new ProgressEvent() {
          @Override
          public String getDescription() {
            return e.toString();
          }

          @Override
          public Double getProgress() {
            // Progress is read from the transfer when it is asked for, not captured at the time of
            // the event.
            return delegate.getProgress().getPercentTransferred();
          }
        }));
      }
      delegate.waitForCompletion();
      status = Status.Ok;
    } catch (InterruptedException ex) {
      throw new RuntimeException(ex);
    } catch (AmazonS3Exception ex) {
      if (ex.getStatusCode() == 403) {
        LOG.error("Access denied: {}", ex.getErrorMessage());
        throw new RuntimeException(ex);
      } else if (ex.getStatusCode() == 404) {
        status = Status.NotFound;
      } else {
        // Any other service error is thrown, as in the branch below.
        throw new RuntimeException(ex);
      }
    } catch (AmazonServiceException ex) {
      LOG.error("Error message: {}", ex.getErrorMessage());
      LOG.error("HTTP status code: {}", ex.getStatusCode());
      LOG.error("AWS error code: {}", ex.getErrorCode());
      LOG.error("Error type: {}", ex.getErrorType());
      LOG.error("Request ID: {}", ex.getRequestId());
      throw new RuntimeException(ex);
    } catch (AmazonClientException ex) {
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
    return file;
  }
}
