/*
 * Runs AwsS3StorageService over a TransferManager bound to an S3Proxy server that is started once
 * for the class, with the bucket "models". A round trip uploads a file with a metadata map and
 * checks the key's shape, the Cache-Control value and a public read grant, then downloads it back.
 * A key never written gives NotFound. A server that answers every request with 500 makes
 * waitForCompletion throw with the AmazonS3Exception as cause.
 */
package com.evlavio.cubicprints.worker.storage.awss3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.evlavio.cubicprints.worker.TestServers;
import com.evlavio.cubicprints.worker.api.storage.Download;
import com.evlavio.cubicprints.worker.api.storage.Upload;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;

import org.gaul.s3proxy.S3Proxy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AwsS3StorageServiceTest {
    static S3Proxy proxy;
    static AmazonS3 s3;
    /**
     * Shared by all tests; created in startS3 and shut down in stopS3.
     */
    static TransferManager manager;

    @TempDir
    Path dir;

    @BeforeAll
    static void startS3() throws Exception {
        proxy = TestServers.startS3();
        s3 = TestServers.s3Client(proxy.getPort());
        // The bucket must exist before any service uses it, and its name matches the bucket passed
        // to each service.
        s3.createBucket("models");
        manager = TransferManagerBuilder.standard().withS3Client(s3).build();
    }

    @AfterAll
    static void stopS3() throws Exception {
        // shutdownNow also shuts down the S3 client it was built with by default, and the proxy is
        // stopped after it.
        manager.shutdownNow();
        proxy.stop();
    }

    @Test
    void uploadThenDownloadRoundTrip() throws Exception {
        // "converted" becomes the second segment of every stored key, as the pattern below
        // expects.
        AwsS3StorageService service = new AwsS3StorageService(manager, "models", "converted", new Random());
        File file = Files.writeString(dir.resolve("part.stl"), "solid part").toFile();
        // "Access-Control" set to "public-read" is checked below as a Read grant to AllUsers on
        // the object.
        Upload upload = service.upload(file, Map.of("Cache-Control", "max-age=60", "Access-Control", "public-read"));
        upload.waitForCompletion();
        assertEquals(Upload.Status.Ok, upload.getStatus());
        String path = upload.getStoragePath();
        // Key shape: two digits each 0 to 8, the prefix, a 36-character hex-and-dash segment, then
        // the original file name, e.g. "37/converted/<36 chars>/part.stl".
        assertTrue(path.matches("[0-8]{2}/converted/[0-9a-f-]{36}/part\\.stl"), path);
        assertEquals("max-age=60", s3.getObjectMetadata("models", path).getCacheControl());
        AccessControlList acl = s3.getObjectAcl("models", path);
        assertTrue(acl.getGrantsAsList().stream().anyMatch(g ->
                GroupGrantee.AllUsers.equals(g.getGrantee()) && Permission.Read.equals(g.getPermission())));

        File into = Files.createDirectory(dir.resolve("in")).toFile();
        Download download = service.download(path, into);
        download.waitForCompletion();
        assertEquals(Download.Status.Ok, download.getStatus());
        // The download keeps the key's last segment as the file name inside the target directory.
        assertEquals(new File(into, "part.stl"), download.getFile());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(download.getFile().toPath()));
    }

    @Test
    void missingKeyIsNotFound() throws Exception {
        AwsS3StorageService service = new AwsS3StorageService(manager, "models", "converted", new Random());
        // This key was never uploaded, so the status must be NotFound rather than an exception.
        Download download = service.download("00/none/model.stl", dir.toFile());
        download.waitForCompletion();
        assertEquals(Download.Status.NotFound, download.getStatus());
    }

    @Test
    void serverErrorIsThrown() throws Exception {
        // Port 0 lets the system pick a free port; every request gets status 500 with no body
        // (-1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        TransferManager failing = TransferManagerBuilder.standard()
                .withS3Client(TestServers.s3Client(server.getAddress().getPort())).build();
        try {
            Download download = new AwsS3StorageService(failing, "models", "converted", new Random())
                    .download("00/some/model.stl", dir.toFile());
            // Unlike a missing key, a server error surfaces as an exception from
            // waitForCompletion, and its cause keeps the HTTP status.
            RuntimeException ex = assertThrows(RuntimeException.class, download::waitForCompletion);
            assertEquals(500, ((AmazonS3Exception) ex.getCause()).getStatusCode());
        } finally {
            // In a finally block so the extra manager and server stop even when an assertion
            // fails.
            failing.shutdownNow();
            server.stop(0);
        }
    }
}
