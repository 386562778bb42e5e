package com.evlavio.cubicprints.worker.reporter.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evlavio.cubicprints.worker.api.reporter.Progress;
import com.evlavio.cubicprints.worker.api.reporter.Report;
import com.evlavio.cubicprints.worker.api.reporter.ThumbnailReport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Both reporters against an HTTP server on a free loopback port.
 */
class ReportServicesTest {
    private HttpServer server;
    /** Path and decoded data of each request. */
    private final List<String[]> requests = new CopyOnWriteArrayList<>();
    private final ObjectMapper mapper = new ObjectMapper();

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(new String[]{exchange.getRequestURI().getPath(),
                    URLDecoder.decode(query.substring("data=".length()), StandardCharsets.UTF_8)});
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private JsonNode data(int i) throws Exception {
        return mapper.readTree(requests.get(i)[1]);
    }

    @Test
    void reportsGoToSuccessErrorAndProgressOfTheJob() throws Exception {
        MainReportService.Options options = new MainReportService.Options();
        options.webAppHost = host();
        MainReportService service = new MainReportService(options);
        Report report = new Report();
        report.job_id = 42L;
        report.renderings.add("11/previews/x/shot0.png");
        service.report(report);
        report.error = "worker.internal.error";
        service.report(report);
        Progress progress = new Progress();
        progress.job_id = 42L;
        progress.state = "worker.progress.states.download";
        service.progress(progress);

        assertEquals("/api/worker/success/42", requests.get(0)[0]);
        assertEquals("11/previews/x/shot0.png", data(0).get("renderings").get(0).asText());
        assertEquals(42, data(0).get("job_id").asLong());
        assertEquals("/api/worker/error/42", requests.get(1)[0]);
        assertEquals("worker.internal.error", data(1).get("error").asText());
        assertEquals("/api/worker/progress/42", requests.get(2)[0]);
        assertEquals("worker.progress.states.download", data(2).get("state").asText());
    }

    @Test
    void thumbnailReportsCarryTheAsset() throws Exception {
        MainThumbnailReportService.Options options = new MainThumbnailReportService.Options();
        options.webAppHost = host();
        MainThumbnailReportService service = new MainThumbnailReportService(options);
        ThumbnailReport report = new ThumbnailReport();
        report.job_id = 7L;
        report.asset_id = 9L;
        service.report(report);
        report.error = "worker.mesh.error.invalid.file";
        service.report(report);
        Progress progress = new Progress();
        progress.job_id = 7L;
        service.progress(progress);

        assertEquals("/api/worker/success/7", requests.get(0)[0]);
        assertEquals(9, data(0).get("asset_id").asLong());
        assertEquals("/api/worker/error/7", requests.get(1)[0]);
        assertEquals("/api/worker/progress/7", requests.get(2)[0]);
    }
}
