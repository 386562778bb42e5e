/*
 * Round trip through LocalFilesystemStorageService rooted at a temporary "store" directory. Upload
 * returns an absolute path under that root; download is given the same path made relative to the
 * root and writes into another directory. A relative path never uploaded then gives NotFound.
 */
package com.evlavio.cubicprints.worker.storage.fs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlavio.cubicprints.worker.api.storage.Download;
import com.evlavio.cubicprints.worker.api.storage.Upload;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalFilesystemStorageServiceTest {
    @TempDir
    Path dir;

    @Test
    void uploadThenDownloadRoundTrip() throws Exception {
        File root = Files.createDirectory(dir.resolve("store")).toFile();
        // "previews" becomes the second segment of each stored path, as the pattern below expects.
        LocalFilesystemStorageService service = new LocalFilesystemStorageService(root, "previews", new Random());
        File file = Files.writeString(dir.resolve("shot.png"), "image").toFile();
        Upload upload = service.upload(file, Map.of());
        upload.waitForCompletion();
        assertEquals(Upload.Status.Ok, upload.getStatus());
        // relativize strips the root so the remaining path can be matched and passed to download.
        String relative = root.toPath().relativize(Path.of(upload.getStoragePath())).toString();
        // Same shape as the S3 keys: two digits each 0 to 8, the prefix, a 36-character segment,
        // then the file name.
        assertTrue(relative.matches("[0-8]{2}/previews/[0-9a-f-]{36}/shot\\.png"), relative);

        File into = Files.createDirectory(dir.resolve("in")).toFile();
        Download download = service.download(relative, into);
        download.waitForCompletion();
        assertEquals(Download.Status.Ok, download.getStatus());
        // The file keeps the last segment's name inside the target directory.
        assertEquals(new File(into, "shot.png"), download.getFile());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(download.getFile().toPath()));

        // A path under the root that was never written, downloaded into the same directory as
        // before.
        Download missing = service.download("00/none/model.stl", into);
        missing.waitForCompletion();
        assertEquals(Download.Status.NotFound, missing.getStatus());
    }
}
