/*
 * Sends reports through MainReportService and MainThumbnailReportService to a TestServers.WebApp
 * started before each test and stopped after it. It then reads the requests the server recorded,
 * in order, each as a path and a JSON body. A report with no error goes to
 * /api/worker/success/{job_id}, one with error set to /api/worker/error/{job_id}, and a progress
 * to /api/worker/progress/{job_id}.
 */
package com.evlavio.cubicprints.worker.reporter.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evlavio.cubicprints.worker.api.reporter.Progress;
import com.evlavio.cubicprints.worker.api.reporter.Report;
import com.evlavio.cubicprints.worker.api.reporter.ThumbnailReport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evlavio.cubicprints.worker.TestServers;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Both reporters against an HTTP server on a free loopback port.
 */
class ReportServicesTest {
    private TestServers.WebApp webApp;
    /**
     * The server's own list, so it holds each request the server has received so far: element 0 is
     * the path and element 1 the body.
     */
    private List<String[]> requests;
    private final ObjectMapper mapper = new ObjectMapper();

    @BeforeEach
    void startServer() throws Exception {
        webApp = new TestServers.WebApp();
        requests = webApp.requests;
    }

    @AfterEach
    void stopServer() {
        webApp.stop();
    }

    private String host() {
        return webApp.host();
    }

    /**
     * Parses the body of the i-th recorded request as JSON.
     */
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
        // The same Report object is sent twice; setting error between the two calls is what moves
        // the second one to the error path.
        service.report(report);
        report.error = "worker.internal.error";
        service.report(report);
        Progress progress = new Progress();
        progress.job_id = 42L;
        progress.state = "worker.progress.states.download";
        service.progress(progress);

        // Nothing waits between the calls and these checks, so each report and progress call must
        // already have reached the server when it returns, in call order.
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
        // A Progress with no state set still goes to the job's progress path.
        service.progress(progress);

        assertEquals("/api/worker/success/7", requests.get(0)[0]);
        // The thumbnail report's JSON carries asset_id alongside the job.
        assertEquals(9, data(0).get("asset_id").asLong());
        assertEquals("/api/worker/error/7", requests.get(1)[0]);
        assertEquals("/api/worker/progress/7", requests.get(2)[0]);
    }
}
