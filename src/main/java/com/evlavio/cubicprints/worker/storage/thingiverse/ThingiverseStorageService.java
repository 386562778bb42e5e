/*
 * Provides download-only storage: each download call returns a new DownloadImpl that does no
 * network work until its waitForCompletion is called, and upload always throws.
 */
package com.evlavio.cubicprints.worker.storage.thingiverse;

import com.evlavio.cubicprints.worker.api.storage.Download;
import com.evlavio.cubicprints.worker.api.storage.StorageService;
import com.evlavio.cubicprints.worker.api.storage.StorageServiceException;
import com.evlavio.cubicprints.worker.api.storage.Upload;

import java.io.File;
import java.util.Map;

public class ThingiverseStorageService implements StorageService {

  @Override
  public Download download(String path, File dir) {
    // Without a filename, the saved name comes from the redirect URL when the download runs.
    return new DownloadImpl(path, dir);
  }

  @Override
  public Download download(String path, File dir, String filename) {
    return new DownloadImpl(path, dir, filename);
  }

  @Override
  public Upload upload(File file, Map<String, Object> options) throws StorageServiceException {
    // The unchecked UnsupportedOperationException is thrown instead of the declared
    // StorageServiceException.
    throw new UnsupportedOperationException("Uploads to thingiverse are not supported");
  }
}
