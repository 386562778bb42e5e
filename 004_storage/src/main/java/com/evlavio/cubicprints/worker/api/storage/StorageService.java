/*
 * Copies files between local disk and a path-keyed store, returning handles whose
 * waitForCompletion gives the result.
 */
package com.evlavio.cubicprints.worker.api.storage;

import java.io.File;

public interface StorageService {

    Download download(String src, File file) throws StorageServiceException;

    Upload upload(String src, File file, String... options) throws StorageServiceException;

}
