/*
 * Exercises StorageServiceFacade over a local filesystem store and a ThingiverseStorageService, in
 * the order given by the list passed to the constructor. The store is passed a second time as the
 * upload target. A URL download is served by a "modelhost" stub process and lands in a fresh
 * directory. After that process is stopped, a facade that lists the host service first must finish
 * with Error. An upload must then appear as a file under the store root.
 */
package com.evlavio.cubicprints.worker.api.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlavio.cubicprints.worker.TestServers;
import com.evlavio.cubicprints.worker.storage.fs.LocalFilesystemStorageService;
import com.evlavio.cubicprints.worker.storage.thingiverse.ThingiverseStorageService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The facade as the worker joins it: the store first, then the model host.
 */
class StorageServiceFacadeTest {
    @TempDir
    Path dir;

    @Test
    void notFoundGoesOnErrorStopsUploadGoesToTheStore() throws Exception {
        // The stub process serves this directory, so the URL path "/gear.stl" maps to the file
        // written next, whose text the download is later compared against.
        Path hosted = Files.createDirectory(dir.resolve("hosted"));
        Files.writeString(hosted.resolve("gear.stl"), "solid gear");
        File root = Files.createDirectory(dir.resolve("store")).toFile();
        LocalFilesystemStorageService store = new LocalFilesystemStorageService(root, "models", new Random());
        // The local store comes first in the list and is also the second argument; the upload
        // checks at the end show that uploads go to this second argument.
        StorageServiceFacade facade = new StorageServiceFacade(List.of(store, new ThingiverseStorageService()), store);
        int port = TestServers.freePort();
        // The port is kept after the process is stopped, so the later download goes to an address
        // where nothing listens.
        Process host = TestServers.startStub("modelhost", port, hosted.toString());
        try {
            File into = Files.createDirectory(dir.resolve("in")).toFile();
            Download download = facade.download("http://127.0.0.1:" + port + "/gear.stl", into);
            download.waitForCompletion();
            assertEquals(Download.Status.Ok, download.getStatus());
            assertEquals("solid gear", Files.readString(download.getFile().toPath()));
        } finally {
            // waitFor after destroy makes sure the process has ended before the same URL is tried
            // again.
            host.destroy();
            host.waitFor();
        }

        // the model host is down now: its error ends the chain before the store is asked
        StorageServiceFacade hostFirst = new StorageServiceFacade(List.of(new ThingiverseStorageService(), store), store);
        // Same URL as before; the files land in the test directory itself, not in "in".
        Download failed = hostFirst.download("http://127.0.0.1:" + port + "/gear.stl", dir.toFile());
        failed.waitForCompletion();
        assertEquals(Download.Status.Error, failed.getStatus());

        Upload upload = facade.upload(hosted.resolve("gear.stl").toFile(), Map.of());
        upload.waitForCompletion();
        assertEquals(Upload.Status.Ok, upload.getStatus());
        // getStoragePath here names an existing absolute file, and the next check shows it sits
        // under the store root.
        assertTrue(new File(upload.getStoragePath()).isFile());
        assertTrue(upload.getStoragePath().startsWith(root.getPath()));
    }
}
