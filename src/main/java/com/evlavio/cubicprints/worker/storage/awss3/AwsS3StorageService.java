/*
 * Adapts an S3 TransferManager to the worker's storage interface. Downloads copy an object key
 * from one bucket into a local file. Uploads store a local file under a freshly generated key. A
 * download wrapper does nothing until its waitForCompletion runs, while an upload is handed to the
 * manager at once and its wrapper only waits on it.
 */
package com.evlavio.cubicprints.worker.storage.awss3;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.evlavio.cubicprints.worker.api.storage.Download;
import com.evlavio.cubicprints.worker.api.storage.StorageService;
import com.evlavio.cubicprints.worker.api.storage.Upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsS3StorageService implements StorageService {

  private static final Logger LOG = LoggerFactory.getLogger(AwsS3StorageService.class);

  /**
   * These keys are looked up in the upload options map, and their values must be Strings because
   * upload casts them.
   */
  private static final String CACHE_CONTROL_OPTIONS_KEY = "Cache-Control";
  private static final String ACCESS_CONTROL_OPTIONS_KEY = "Access-Control";
  private static final String ACL_HEADER_KEY = "x-amz-acl";

  private TransferManager manager;
  private String bucket;
  private String subfolder;
  private Random rnd;


  public AwsS3StorageService(TransferManager manager,
                             String bucket, String subfolder, Random rnd) {

    this.manager = manager;
    this.bucket = bucket;
    this.subfolder = subfolder;
    this.rnd = rnd;

    LOG.debug("Started {}", AwsS3StorageService.class.getSimpleName());
  }

  public Download _download(String src, File file) {
    GetObjectRequest request = new GetObjectRequest(bucket, src);
    return new DownloadImpl(manager, request, file);
  }

  @Override
  public Download download(String src, File dir, String filename) {
    return _download(src, new File(dir, filename));
  }

  @Override
  public Download download(String src, File dir) {
    // With no slash, lastIndexOf gives -1, so the whole key becomes the filename; otherwise
    // "ab/c/model.stl" is saved as "model.stl".
    int idx = src.lastIndexOf("/");
    String filename = src.substring(idx + 1);
    return download(src, dir, filename);
  }

  @Override
  public Upload upload(File file, Map<String, Object> options) {
    ObjectMetadata meta = new ObjectMetadata();
    meta.setContentLength(file.length());

    // add cache-control
    String cacheControl = (String )options.get(CACHE_CONTROL_OPTIONS_KEY);
    if (null != cacheControl) {
      meta.setCacheControl(cacheControl);
    }

    // add access control
    String accessControl = (String )options.get(ACCESS_CONTROL_OPTIONS_KEY);
    if (null != accessControl) {
      meta.setHeader(ACL_HEADER_KEY, accessControl);
    }

    // nextInt(9) yields 0 to 8 for each digit. For example, draws of 3 and 7 give "37", and the
    // key becomes "37/<subfolder>/<uuid>/model.stl". The random UUID keeps uploads of equal
    // filenames apart.
    String bin = String.valueOf(rnd.nextInt(9)) + String.valueOf(rnd.nextInt(9));
    String hash = UUID.randomUUID().toString();
    String dst = bin + "/" + subfolder + "/" + hash + "/" + file.getName();
    PutObjectRequest request = new PutObjectRequest(bucket, dst, file);
    request.setMetadata(meta);
    // The manager starts the transfer here, and the returned wrapper carries the generated key so
    // callers can find the object later.
    com.amazonaws.services.s3.transfer.Upload delegate = manager.upload(request);
    return new UploadImpl(dst, delegate);
  }

  private FileInputStream getFileInputStream(File file) {
    try {
      return new FileInputStream(file);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }
}
