/*
 * Downloads through ThingiverseStorageService. A "modelhost" stub process serves a temporary
 * directory for the whole class, and a local HttpServer, made in one test, redirects paths under
 * /to/ to pages with a chosen status. The checks cover the default file name, an explicit name,
 * NotFound for a missing file, and NotFound or Error after redirects to 404 or 500, with no file
 * left for the 500 case.
 */
package com.evlavio.cubicprints.worker.storage.thingiverse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.evlavio.cubicprints.worker.TestServers;
import com.evlavio.cubicprints.worker.api.storage.Download;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Through the redirecting model host stand-in, stubs/modelhost.
 */
class ThingiverseStorageServiceTest {
    @TempDir
    static Path hosted;
    static Process host;
    static String url;

    @TempDir
    Path dir;

    private final ThingiverseStorageService service = new ThingiverseStorageService();

    @BeforeAll
    static void startHost() throws Exception {
        // The only file served; any other name is missing.
        Files.writeString(hosted.resolve("gear.stl"), "solid gear");
        int port = TestServers.freePort();
        // One process serves every test; url ends in "/" so file names are appended directly.
        host = TestServers.startStub("modelhost", port, hosted.toString());
        url = "http://127.0.0.1:" + port + "/";
    }

    @AfterAll
    static void stopHost() {
        // Only destroy is called here; the class does not wait for the process to end.
        host.destroy();
    }

    @Test
    void downloadFollowsTheRedirect() throws Exception {
        Download download = service.download(url + "gear.stl", dir.toFile());
        download.waitForCompletion();
        assertEquals(Download.Status.Ok, download.getStatus());
        // Without a name, the file takes the last segment of the URL path.
        assertEquals(new File(dir.toFile(), "gear.stl"), download.getFile());
        assertEquals("solid gear", Files.readString(download.getFile().toPath()));

        // The third argument sets the local file name instead.
        Download named = service.download(url + "gear.stl", dir.toFile(), "model.stl");
        named.waitForCompletion();
        assertEquals(Download.Status.Ok, named.getStatus());
        assertEquals("solid gear", Files.readString(dir.resolve("model.stl")));
    }

    @Test
    void missingFileIsNotFound() throws Exception {
        Download download = service.download(url + "none.stl", dir.toFile());
        download.waitForCompletion();
        assertEquals(Download.Status.NotFound, download.getStatus());
    }

    @Test
    void redirectTargetThatAnswersAnErrorGivesNoFile() throws Exception {
        // a host whose redirect leads to /404 or /500, which answer with that status and a page
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer.create binds the port at once, so the address is known before start and can
        // be built into the handler's redirects.
        String moved = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/to/")) {
                // substring(3) drops "/to", so "/to/404" redirects to moved + "/404".
                exchange.getResponseHeaders().add("Location", moved + path.substring(3));
            }
            // Other paths answer with their own number as the status, e.g. "/500" gives 500; every
            // answer carries the 4-byte body "page".
            exchange.sendResponseHeaders(path.startsWith("/to/") ? 302 : Integer.parseInt(path.substring(1)), 4);
            exchange.getResponseBody().write("page".getBytes());
            exchange.close();
        });
        server.start();
        try {
            Download missing = service.download(moved + "/to/404", dir.toFile());
            missing.waitForCompletion();
            assertEquals(Download.Status.NotFound, missing.getStatus());
            Download failed = service.download(moved + "/to/500", dir.toFile());
            failed.waitForCompletion();
            assertEquals(Download.Status.Error, failed.getStatus());
            // The 500 page's body must not be saved under the name taken from the final URL.
            assertFalse(new File(dir.toFile(), "500").exists());
        } finally {
            server.stop(0);
        }
    }
}
