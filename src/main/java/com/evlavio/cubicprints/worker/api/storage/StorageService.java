/*
 * Starts downloads from a source into a local directory, optionally naming the file, and starts
 * file uploads with options.
 */
package com.evlavio.cubicprints.worker.api.storage;

import java.io.File;
import java.util.Map;

public interface StorageService {
    Download download(String src, File dir, String filename);

    Download download(String src, File dir);

    Upload upload(File file, Map<String, Object> options) throws StorageServiceException;
}
