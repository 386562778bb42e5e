/*
 * Tests obtain their servers from these static helpers. Call freePort first, then pass that port
 * to startStub, which launches a script and returns only once the port accepts a connection.
 * WebApp answers in-process on an OS-chosen port, and its requests list is shared between the
 * server's handler threads and the reading test. startS3 serves an in-memory store through
 * s3proxy. s3Client signs with the same keys startS3 registers, and it needs the port the proxy
 * ended up on.
 */
package com.evlavio.cubicprints.worker;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * Starts the servers the tests need on free loopback ports: the stand-ins of stubs/ as their own
 * processes, and the S3 stand-in (s3proxy, transient store) in-process.
 */
public final class TestServers {
    /**
     * startS3's authentication and s3Client both use these keys, so changing one changes both
     * sides together.
     */
    public static final String ACCESS_KEY = "access", SECRET_KEY = "secret";

    private TestServers() {
    }

    /** An HTTP server in place of the web app: answers 200 and keeps each request's path and decoded data. */
    public static class WebApp {
        /**
         * The handler runs on the server's threads while the test reads or clears this list, and a
         * copy-on-write list lets each loop see a stable snapshot.
         */
        public final List<String[]> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        public WebApp() throws IOException {
            // Port 0 lets the OS pick a free port, and host() reads the chosen one back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String query = exchange.getRequestURI().getRawQuery();
                // Each request must carry a query starting with "data=". Everything after those
                // five characters is URL-decoded as UTF-8 and stored with the path, e.g.
                // ["/api/worker/success/1", "{...}"].
                requests.add(new String[]{exchange.getRequestURI().getPath(),
                        URLDecoder.decode(query.substring("data=".length()), StandardCharsets.UTF_8)});
                // The length 2 matches the two bytes of "OK" written next.
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("OK".getBytes());
                exchange.close();
            });
            server.start();
        }

        public String host() {
            return "127.0.0.1:" + server.getAddress().getPort();
        }

        public void stop() {
            server.stop(0);
        }
    }

    public static int freePort() throws IOException {
        // Binding port 0 reveals a port the OS considers free, and closing the socket releases it
        // so the stub can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts stubs/NAME with the port and further arguments; returns once it accepts connections. */
    public static Process startStub(String name, int port, String... args) throws Exception {
        // The script is looked up as stubs/NAME under the working directory, and it takes the port
        // as its first argument.
        List<String> cmd = new ArrayList<>(List.of(new File("stubs", name).getAbsolutePath(), String.valueOf(port)));
        cmd.addAll(Arrays.asList(args));
        // Stdout and stderr are merged into target/NAME.log, so the target folder must exist.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File("target", name + ".log")).start();
        // The loop makes up to 100 attempts 100 ms apart, roughly 10 seconds. The first connection
        // that succeeds shows the stub is listening.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException ex) {
                Thread.sleep(100);
            }
        }
        // The process is destroyed before throwing so a stub that never listened does not outlive
        // the test.
        process.destroy();
        throw new IllegalStateException(name + " did not start");
    }

    public static S3Proxy startS3() throws Exception {
        // The "transient" jclouds provider keeps blobs in memory only. These store credentials are
        // separate from ACCESS_KEY and SECRET_KEY.
        BlobStoreContext context = ContextBuilder.newBuilder("transient")
                .credentials("identity", "credential").build(BlobStoreContext.class);
        S3Proxy proxy = S3Proxy.builder().blobStore(context.getBlobStore())
                .endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY).build();
        proxy.start();
        // The code polls every 10 ms until the proxy reports it has started.
        while (!"STARTED".equals(proxy.getState())) {
            Thread.sleep(10);
        }
        return proxy;
    }

    public static AmazonS3 s3Client(int port) {
        // Path-style access puts the bucket in the URL path, because a loopback IP address cannot
        // carry a bucket subdomain.
        return AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        "http://127.0.0.1:" + port, "us-east-1"))
                .withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(ACCESS_KEY, SECRET_KEY)))
                .build();
    }
}
