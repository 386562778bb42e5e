/*
 * Takes the same reports and progress messages as the HTTP reporters but only turns them into JSON
 * and logs them, sending nothing over the network. It fits where the reporting interface is needed
 * without a running web application.
 */
package com.evlavio.cubicprints.worker.reporter.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evlavio.cubicprints.worker.api.reporter.Progress;
import com.evlavio.cubicprints.worker.api.reporter.Report;
import com.evlavio.cubicprints.worker.api.reporter.ReportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockReportService implements ReportService<Report, Progress> {

    private static final Logger LOG = LoggerFactory.getLogger(MockReportService.class);

    private static final String ENCODING = "UTF-8";
    private static final String SCHEME = "http";

    private ObjectMapper mapper = new ObjectMapper();

    @Override
    public void report(Report report) throws Exception {
        // Serializing still runs, so a report that Jackson cannot write fails here just as it
        // would when sent.
        String json = mapper.writeValueAsString(report);

        LOG.info("Mock report message: {}", json);
    }

    @Override
    public void progress(Progress progress) throws Exception {
        String json = mapper.writeValueAsString(progress);

        LOG.info("Mock progress message: {}", json);
    }

}
