/*
 * Sends final reports and progress updates, typed separately; either call may throw.
 */
package com.evlavio.cubicprints.worker.api.reporter;

public interface ReportService<R, P> {
    void report(R report) throws Exception;
    void progress(P progress) throws Exception;
}
