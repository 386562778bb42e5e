/*
 * Downloads a file over HTTP in one blocking call, where the first request is expected to answer
 * with a redirect whose target serves the content. waitForCompletion sends the first GET with
 * automatic redirects off, reads the Location header, fetches that URL and streams its body to
 * disk. The outcome is stored in a status field that getStatus reads afterwards, and getFile
 * returns the written file. The target is either fixed at construction or named after the redirect
 * URL's last path segment, and in both cases must resolve inside the download directory.
 */
package com.evlavio.cubicprints.worker.storage.thingiverse;

import com.evlavio.cubicprints.worker.api.storage.Download;
import com.evlavio.cubicprints.worker.api.storage.ProgressEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadImpl implements Download {

  private static final Logger LOG = LoggerFactory.getLogger(DownloadImpl.class);

  private Status status;
  private String src;
  private File dir;
  /**
   * Stays null for the two-argument constructor until a download writes its file, named from the
   * redirect URL.
   */
  private File file;

  public DownloadImpl(String src, File dir) {
    this.src = src;
    this.dir = dir;
    this.file = null;
  }

  public DownloadImpl(String src, File dir, String filename) {
    this.src = src;
    this.dir = dir;
    this.file = new File(dir, filename);
  }

  @Override
  public void setProgressListener(Consumer<ProgressEvent> listener) {
    // The listener is discarded, so callers only learn the final status.
    LOG.info("Download progress not supported for thingiverse");
  }

  @Override
  public void waitForCompletion() {
    HttpClient client = new DefaultHttpClient();
    try {
      HttpGet request = new HttpGet(src);
      request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1");
      request.getParams().setParameter("http.protocol.handle-redirects", false); // to handle redirect responses manually

      HttpResponse response = client.execute(request);

      // A 404 here ends the download before any Location header is read; every other code falls
      // through and is expected to carry one.
      if (404 == response.getStatusLine().getStatusCode()) {
        status = Status.NotFound;
        return;
      }

      LOG.info("Download request: {}", request.toString());
      LOG.info("Download response: {}", response.toString());

      // Drains the first body so the connection can be reused for the second request on the same
      // client.
      EntityUtils.consumeQuietly(response.getEntity());

      // follow redirect
      String location = response.getFirstHeader("Location").getValue();
      request = new HttpGet(location);
      request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1");

      response = client.execute(request);
      // The redirect target's own 404 or error answer is no file.
      int code = response.getStatusLine().getStatusCode();
      if (200 != code) {
        status = 404 == code ? Status.NotFound : Status.Error;
        return;
      }
      // Example: a location ending in "/files/model.stl" gives filename "model.stl"; one ending in
      // "/" gives an empty name, which resolves to dir itself and is rejected.
      int idx = location.lastIndexOf("/");
      String filename = location.substring(idx + 1);

      InputStream stream = response.getEntity().getContent();
      FileOutputStream fos;

      if (null != file) {
        requireInsideDir(file);
        fos = new FileOutputStream(file);
      } else {
        file = requireInsideDir(new File(dir, filename));
        fos = new FileOutputStream(file);
      }

      try {
        IOUtils.copy(stream, fos);
      } finally {
        fos.close();
        stream.close();
      }

      status = Status.Ok;

    } catch (Exception ex) {
      // Network errors, a missing Location header and a path outside dir all end here, leaving
      // status Error.
      LOG.error("Error message: {}", ex.getMessage());
      status = Status.Error;
    } finally {
      // Runs on every path, including the early NotFound returns.
      client.getConnectionManager().shutdown();
    }
  }

  /**
   * Compares canonical paths, so ".." and symlinks are resolved before the check, and the
   * directory itself counts as outside. Example: dir "/tmp/dl" with filename "../x" resolves to
   * "/tmp/x", which throws.
   */
  private File requireInsideDir(File target) throws IOException {
    File base = new File(dir, ".").getCanonicalFile();
    File resolved = target.getCanonicalFile();
    // Path.startsWith compares whole name elements, so "/tmp/dl2/x" is not inside "/tmp/dl".
    if (resolved.equals(base) || !resolved.toPath().startsWith(base.toPath())) {
      throw new IOException("Target file is outside of download directory: " + target);
    }
    return target;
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
