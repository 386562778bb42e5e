/*
 * Maps storage paths onto a local root directory. Downloads copy from rootDir/path into a file the
 * caller chooses, and uploads copy to a fresh randomised location under rootDir. Each call only
 * builds a DownloadImpl or UploadImpl, and no disk work happens until its waitForCompletion runs.
 */
package com.evlavio.cubicprints.worker.storage.fs;

import com.evlavio.cubicprints.worker.api.storage.Download;
import com.evlavio.cubicprints.worker.api.storage.StorageService;
import com.evlavio.cubicprints.worker.api.storage.StorageServiceException;
import com.evlavio.cubicprints.worker.api.storage.Upload;

import java.io.File;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class LocalFilesystemStorageService implements StorageService {
    private File rootDir;
    private String subfolder;
    private Random rnd;

    public LocalFilesystemStorageService(File rootDir, String subfolder, Random rnd) {
        this.rootDir = rootDir;
        this.subfolder = subfolder;
        this.rnd = rnd;
    }

    public Download _download(String path, File dst) {
        File source = new File(rootDir, path);
        return new DownloadImpl(source, dst);
    }

    @Override
    public Download download(String path, File dir, String filename) {
        return _download(path, new File(dir, filename));
    }

    @Override
    public Download download(String path, File dir) {
        // Only the last path segment names the local file, so "a/b/part.stl" becomes dir/part.stl,
        // while the full path still locates the source under rootDir.
        File src = new File(path);
        String filename = src.getName();
        return download(path, dir, filename);
    }

    @Override
    public Upload upload(File file, Map<String, Object> options) throws StorageServiceException {

        // Each nextInt(9) yields 0 to 8, so bin is one of 81 two-digit prefixes such as "37". The
        // UUID keeps same-named files apart, giving e.g. 37/subfolder/<uuid>/part.stl.
        String bin = String.valueOf(rnd.nextInt(9)) + String.valueOf(rnd.nextInt(9));
        String hash = UUID.randomUUID().toString();

        String dst = bin + "/" + this.subfolder + "/" + hash + "/" + file.getName();
        return new UploadImpl(file, new File(rootDir, dst));
    }
}
