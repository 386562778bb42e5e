package com.evlavio.cubicprints.worker.utils;

/**
 * Exit value and the trimmed standard output and error of a finished process.
 */
public final class ProcessResult {
    public final int exitValue;
    public final String stdout;
    public final String stderr;

    public ProcessResult(int exitValue, String stdout, String stderr) {
        this.exitValue = exitValue;
        this.stdout = stdout;
        this.stderr = stderr;
    }
}
