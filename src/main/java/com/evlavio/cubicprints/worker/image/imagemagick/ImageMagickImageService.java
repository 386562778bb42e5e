/*
 * Creates image thumbnails by running ImageMagick's convert command as a separate process. The
 * constructor first runs convert --version and rejects construction unless it succeeds with exit
 * code zero. thumbnail builds a convert -thumbnail command and runs it asynchronously. It maps the
 * outcome to a Status and wraps the pending result in CompletableFutureImageResult.
 */
package com.evlavio.cubicprints.worker.image.imagemagick;

import com.evlavio.cubicprints.image.api.ImageResult;
import com.evlavio.cubicprints.image.api.ImageService;
import com.evlavio.cubicprints.worker.utils.ProcessHelper;
import com.evlavio.cubicprints.worker.utils.ProcessResult;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageMagickImageService implements ImageService {

  private static final Logger LOG = LoggerFactory.getLogger(ImageMagickImageService.class);

  public ImageMagickImageService() {
    checkImageMagickVersion();
  }

  private void checkImageMagickVersion() {
    String[] cmd = new String[] {
      "convert",
      "--version",
    };

    try {
      ProcessResult result = ProcessHelper.getCommandAsFunction(cmd, 1L, TimeUnit.SECONDS).get();
      if (0 != result.exitValue) {
        throw new RuntimeException(String.format("ImageMagick convert exit code: %d", result.exitValue));
      }
    } catch (Exception ex) {
      // Both a non-zero exit and a failure to run the check surface from the constructor as a
      // RuntimeException.
      throw new RuntimeException(ex);
    }
  }

  @Override
  public ImageResult thumbnail(File source, File destination, ThumbnailOptions options) {
    // With no executor given, supplyAsync runs the command on the common ForkJoinPool, so
    // thumbnail returns without waiting.
    CompletableFuture<ImageResult.Status> future = CompletableFuture.supplyAsync(() -> {
      String[] cmd = new String[] {
        "convert",
        source.getAbsolutePath(),
        "-thumbnail",
        String.format("%sx%s", options.width != null ? options.width : "", options.height != null ? options.height : ""),
        destination.getAbsolutePath()
      };

      LOG.info(String.join(" ", cmd));
      try {
        // Each conversion gets the same one-second limit as the version check.
        ProcessResult result = ProcessHelper.getCommandAsFunction(cmd, 1L, TimeUnit.SECONDS).get();
        if (0 != result.exitValue) {
          // A non-zero exit means convert itself failed and maps to ImageError. Failures to run or
          // wait for the process map to InternalError instead.
          return ImageResult.Status.ImageError;
        }
        return ImageResult.Status.Ok;
      } catch (Exception ex) {
        return ImageResult.Status.InternalError;
      }
    });

    return new CompletableFutureImageResult(future);
  }
}
