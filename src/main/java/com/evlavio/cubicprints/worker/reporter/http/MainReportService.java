/*
 * Reports a job's outcome and progress to a web application as HTTP GET requests, with each
 * message serialized to JSON and carried in one query parameter. report chooses the success or
 * error path by whether report.error is null, while progress always uses the progress path. Both
 * then hand off to request, which adds the job id to the path and builds the address from Options.
 * It sends the request on a new client, logs the JSON, status and body, and shuts that client's
 * connection manager down.
 */
package com.evlavio.cubicprints.worker.reporter.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evlavio.cubicprints.worker.api.reporter.Progress;
import com.evlavio.cubicprints.worker.api.reporter.Report;
import com.evlavio.cubicprints.worker.api.reporter.ReportService;

import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainReportService implements ReportService<Report, Progress> {

    private static final Logger LOG = LoggerFactory.getLogger(MainReportService.class);

    private ObjectMapper mapper = new ObjectMapper();
    private Options options;

    /**
     * Its fields are public and preset, so a caller can create it and change only what differs
     * before passing it to the constructor, which keeps that same instance.
     */
    public static class Options {
        public String apiWorkerSuccess = "/api/worker/success/";
        public String apiWorkerError   = "/api/worker/error/";
        public String apiWorkerProgress   = "/api/worker/progress/";
        public String scheme            = "http";
        public String webAppHost        = "localhost:9000";
        public String cgiDataParam      = "data";
    }

    public MainReportService(Options options) {
        this.options = options;
        LOG.debug("Started {}", MainReportService.class.getSimpleName());
    }

    @Override
    public void report(Report report) throws Exception {
        String json = mapper.writeValueAsString(report);
        // Only a null error counts as success; any non-null value, even an empty one, sends the
        // report to the error path.
        String path = null == report.error ? options.apiWorkerSuccess : options.apiWorkerError;

        request(report.job_id, json, path, "Report");
    }

    @Override
    public void progress(Progress progress) throws Exception {
        String json = mapper.writeValueAsString(progress);
        String path = options.apiWorkerProgress;

        request(progress.job_id, json, path, "Progress");
    }

    /**
     * The type argument only labels the log lines, so report and progress messages can be told
     * apart.
     */
    private void request(Long job_id, String json, String path, String type) throws Exception {
        URIBuilder builder = new URIBuilder();

        // The id is appended directly to the path, so with the defaults job 42 gives
        // "/api/worker/success/42", and a null job_id throws a NullPointerException before any
        // request is made.
        builder.setScheme(options.scheme).setHost(options.webAppHost)
                .setPath(path.concat(job_id.toString()))
                .setParameter(options.cgiDataParam, json);

        URI uri = builder.build();

        HttpGet httpget = new HttpGet( uri );

        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(httpget);

            LOG.info("{} message: {}", type, json);
            LOG.info("{} status: {}", type, response.getStatusLine().getStatusCode());
            // The whole body is read as UTF-8 before the finally block shuts the client down.
            LOG.info("{} body: {}", type, IOUtils.toString(response.getEntity().getContent(), "UTF-8") );
        } finally {
            // One client a request: its connections are released once the answer is read.
            client.getConnectionManager().shutdown();
        }
    }

}
