/*
 * start builds a Worker from worker.properties, redirecting queue, store, work folder, renderer
 * and web app to local test values. Each test places files in the store and publishes task
 * messages to its own queue. It then calls runOnce once per message and inspects the requests the
 * worker made to the WebApp. states, paths and lastData all read the same request list, in arrival
 * order. RabbitMQ must be running on localhost:5672.
 */
package com.evlavio.cubicprints.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlavio.cubicprints.worker.api.reporter.MessageKeys;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * The worker as its start joins it, from its shipped settings with local paths: RabbitMQ, a
 * local-folder store, the meshtool stand-in, the P5 renderer command, ImageMagick, and a web app.
 */
class WorkerTest {
    @TempDir
    Path dir;

    /**
     * A fresh queue name per test instance keeps messages left over from other runs out of this
     * test.
     */
    private final String queue = "worker-" + UUID.randomUUID();
    private final CachingConnectionFactory cf = new CachingConnectionFactory("localhost", 5672);
    private final ObjectMapper mapper = new ObjectMapper();
    private TestServers.WebApp webApp;
    private File store;
    private Worker worker;

    @BeforeEach
    void start() throws Exception {
        webApp = new TestServers.WebApp();
        // Tasks name files in this folder by their relative path, e.g. "cube.stl".
        store = Files.createDirectory(dir.resolve("store")).toFile();
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("worker.properties")) {
            settings.load(in);
        }
        settings.setProperty("rabbitmq.queue", queue);
        settings.setProperty("storage", "fs");
        settings.setProperty("fs.root", store.getPath());
        settings.setProperty("work.dir", dir.resolve("work").toString());
        // The renderer is pointed at the test class path, so the renderer classes resolve from
        // this build.
        settings.setProperty("p5.jar", System.getProperty("java.class.path"));
        settings.setProperty("p5.size", "64,48");
        settings.setProperty("p5.faces", "100");
        settings.setProperty("preview.faces", "100");
        // All progress, success and error reports go to the WebApp, where the tests read them.
        settings.setProperty("webapp.host", webApp.host());
        // Creating the worker consumes nothing. Each runOnce call handles one message.
        worker = Worker.create(settings);
    }

    @AfterEach
    void stop() {
        cf.destroy();
        webApp.stop();
    }

    private void publish(String json) {
        // The message is sent through exchange "main" with the queue name as routing key.
        new RabbitTemplate(cf).convertAndSend("main", queue, json);
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        // r[0] is the request path and r[1] the decoded data.
        for (String[] r : webApp.requests) paths.add(r[0]);
        return paths;
    }

    private List<String> states() throws Exception {
        List<String> states = new ArrayList<>();
        for (String[] r : webApp.requests) {
            // Only progress requests are counted, and each one's data must be JSON with a "state"
            // field.
            if (r[0].startsWith("/api/worker/progress/")) states.add(mapper.readTree(r[1]).get("state").asText());
        }
        return states;
    }

    private JsonNode lastData() throws Exception {
        // This reads the data of the most recent request and throws if none arrived.
        return mapper.readTree(webApp.requests.get(webApp.requests.size() - 1)[1]);
    }

    @Test
    void modelJobReportsItsResults() throws Exception {
        // A cube of edge 10 gives volume 10 * 10 * 10 = 1000 and extents of 10, the values checked
        // below.
        TestModels.binaryStl(new File(store, "cube.stl"), TestModels.cube(10));
        publish("{\"job_id\":1,\"product_id\":2,\"source\":\"cube.stl\"}");
        worker.runOnce();

        assertEquals(List.of(MessageKeys.PROGRESS_STATE_DOWNLOAD, MessageKeys.PROGRESS_STATE_CHECK,
                MessageKeys.PROGRESS_STATE_CHECK_COMPLETE, MessageKeys.PROGRESS_STATE_CHECK_PASSED,
                MessageKeys.PROGRESS_STATE_CONVERT, MessageKeys.PROGRESS_STATE_CONVERTED_UPLOAD,
                MessageKeys.PROGRESS_STATE_SIMPLIFY, MessageKeys.PROGRESS_STATE_RENDER,
                MessageKeys.PROGRESS_STATE_PREVIEW_UPLOAD, MessageKeys.PROGRESS_STATE_PREVIEW_UPLOAD_COMPLETE,
                MessageKeys.PROGRESS_STATE_THICKNESS, MessageKeys.PROGRESS_STATE_THICKNESS_UPLOAD,
                MessageKeys.PROGRESS_STATE_COMPLETE), states());
        // The success report comes after every progress report and carries the job_id, 1.
        assertEquals("/api/worker/success/1", paths().get(paths().size() - 1));
        JsonNode report = lastData();
        assertEquals(2, report.get("product_id").asLong());
        assertEquals(1000, report.get("volume").asDouble(), 1e-3);
        assertEquals(10, report.get("xext").asDouble(), 1e-5);
        assertEquals(10, report.get("zext").asDouble(), 1e-5);
        assertTrue(new File(report.get("converted").asText()).isFile());
        assertTrue(new File(report.get("with_thickness").asText()).isFile());
        // Twelve renderings are expected, the same count P5RenderServiceTest expects from the
        // renderer.
        assertEquals(12, report.get("renderings").size());
        for (JsonNode rendering : report.get("renderings")) {
            assertTrue(new File(rendering.asText()).isFile(), rendering.asText());
        }
    }

    @Test
    void thumbnailJobReportsItsThumbnail() throws Exception {
        // A 400 x 200 image should give a 200 x 100 thumbnail, half of each side with the 2:1
        // ratio kept.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", new File(store, "photo.png"));
        publish("{\"job_id\":3,\"product_id\":2,\"asset_id\":4,\"source\":\"photo.png\"}");
        worker.runOnce();

        assertEquals(List.of(MessageKeys.PROGRESS_STATE_DOWNLOAD, MessageKeys.PROGRESS_STATE_COMPLETE), states());
        // Two progress requests come first, so the success request is the third, at index 2.
        assertEquals("/api/worker/success/3", paths().get(2));
        JsonNode report = lastData();
        assertEquals(4, report.get("asset_id").asLong());
        BufferedImage thumbnail = ImageIO.read(new File(report.get("thumbnail").asText()));
        assertEquals(200, thumbnail.getWidth());
        assertEquals(100, thumbnail.getHeight());
    }

    @Test
    void unreadableTaskMissingSourceAndOpenBoxEndAsTheyShould() throws Exception {
        // The hosted folder stays empty, so the model host has no nowhere.stl to serve.
        Path hosted = Files.createDirectory(dir.resolve("hosted"));
        int port = TestServers.freePort();
        Process host = TestServers.startStub("modelhost", port, hosted.toString());
        try {
            // openBox(10) lies at z = 30, so its signed volume is negative and the check must
            // fail.
            TestModels.binaryStl(new File(store, "open.stl"), TestModels.openBox(10));
            // The three messages are queued in order, and each runOnce below takes the next one.
            publish("not a task");
            publish("{\"job_id\":5,\"product_id\":2,\"source\":\"http://127.0.0.1:" + port + "/nowhere.stl\"}");
            publish("{\"job_id\":6,\"product_id\":2,\"source\":\"open.stl\"}");

            // the unreadable task is cancelled, not delivered again
            worker.runOnce();
            // The unreadable message produces no report at all.
            assertEquals(List.of(), webApp.requests);
            worker.runOnce();
            // Job 5 reports one progress request, then an error.
            assertEquals(List.of("/api/worker/progress/5", "/api/worker/error/5"), paths());
            assertEquals(MessageKeys.ERROR_FILE_NOT_FOUND, lastData().get("error").asText());

            webApp.requests.clear();
            worker.runOnce();
            assertEquals(List.of(MessageKeys.PROGRESS_STATE_DOWNLOAD, MessageKeys.PROGRESS_STATE_CHECK,
                    MessageKeys.PROGRESS_STATE_CHECK_COMPLETE, MessageKeys.PROGRESS_STATE_CHECK_FAIL), states());
            // Index 3 is the fourth request, the CHECK_FAIL progress report, which lists the
            // check's messages.
            JsonNode fail = mapper.readTree(webApp.requests.get(3)[1]);
            assertEquals(MessageKeys.MODEL_NEGATIVE_VOLUME, fail.get("messages").get(0).asText());
            assertEquals("/api/worker/error/6", paths().get(4));
            assertEquals(MessageKeys.MODEL_NEGATIVE_VOLUME, lastData().get("error").asText());
        } finally {
            // The stub is destroyed in finally so it is stopped even when an assertion fails.
            host.destroy();
        }
    }
}
