/*
 * Sends the outcome of a thumbnail job and job progress to a web application as HTTP GET requests,
 * with each message turned into JSON and placed in one query parameter. report sends a
 * ThumbnailReport to the success path when its error is null and to the error path otherwise, and
 * progress always uses the progress path. Both go through request, which adds the job id to the
 * path and builds the address from Options. It executes the request on a fresh client, logs the
 * message, status code and body, and shuts the client's connection manager down.
 */
package com.evlavio.cubicprints.worker.reporter.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evlavio.cubicprints.worker.api.reporter.Progress;
import com.evlavio.cubicprints.worker.api.reporter.ReportService;
import com.evlavio.cubicprints.worker.api.reporter.ThumbnailReport;

import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainThumbnailReportService implements ReportService<ThumbnailReport, Progress> {

    private static final Logger LOG = LoggerFactory.getLogger(MainThumbnailReportService.class);

    private ObjectMapper mapper = new ObjectMapper();
    private Options options;

    /**
     * Public preset fields let a caller override just the host, scheme, paths or parameter name,
     * and the service keeps this instance.
     */
    public static class Options {
        public String apiWorkerSuccess = "/api/worker/success/";
        public String apiWorkerError   = "/api/worker/error/";
        public String apiWorkerProgress   = "/api/worker/progress/";
        public String scheme            = "http";
        public String webAppHost        = "localhost:9000";
        public String cgiDataParam      = "data";
    }

    public MainThumbnailReportService(Options options) {
        this.options = options;
        LOG.debug("Started {}", MainThumbnailReportService.class.getSimpleName());
    }

    @Override
    public void report(ThumbnailReport report) throws Exception {
        String json = mapper.writeValueAsString(report);
        // A non-null error, whatever its content, routes the thumbnail report to the error path.
        String path = null == report.error ? options.apiWorkerSuccess : options.apiWorkerError;

        request(report.job_id, json, path, "Report");
    }

    @Override
    public void progress(Progress progress) throws Exception {
        String json = mapper.writeValueAsString(progress);
        String path = options.apiWorkerProgress;

        request(progress.job_id, json, path, "Progress");
    }

    private void request(Long job_id, String json, String path, String type) throws Exception {
        URIBuilder builder = new URIBuilder();

        // Joining path and id gives "/api/worker/progress/7" for a progress message of job 7 under
        // the defaults, and a null job_id fails with a NullPointerException here.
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
            // The response body is fully read and logged as UTF-8 while the client is still open.
            LOG.info("{} body: {}", type, IOUtils.toString(response.getEntity().getContent(), "UTF-8") );
        } finally {
            // One client a request: its connections are released once the answer is read.
            client.getConnectionManager().shutdown();
        }
    }

}
