/*
 * Exercises ProcessHelper.getCommandAsFunction, which takes a command as an argument array plus a
 * timeout and unit. Calling get() on its result runs the command and yields a ProcessResult with
 * the exit value and both outputs. The tests cover a nonzero exit, a timeout, and stderr output
 * larger than a pipe buffer.
 */
package com.evlavio.cubicprints.worker.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class ProcessHelperTest {

    @Test
    void returnsExitValueAndOutputs() {
        // Exit status 3 comes back in the result rather than as an exception, and the outputs
        // compare without echo's trailing newline.
        ProcessResult result = ProcessHelper.getCommandAsFunction(
                new String[]{"sh", "-c", "echo out; echo err >&2; exit 3"}, 5L, TimeUnit.SECONDS).get();
        assertEquals(3, result.exitValue);
        assertEquals("out", result.stdout);
        assertEquals("err", result.stderr);
    }

    @Test
    void commandPastItsTimeoutFails() {
        // The command keeps its output open while it runs past the timeout.
        CompletionException ex = assertThrows(CompletionException.class, () -> ProcessHelper.getCommandAsFunction(
                new String[]{"sleep", "5"}, 200L, TimeUnit.MILLISECONDS).get());
        // The timeout is not thrown directly: it arrives as the cause of a CompletionException.
        assertInstanceOf(TimeoutException.class, ex.getCause());
    }

    @Test
    void errorOutputBeyondAPipeIsReadWhileTheCommandRuns() {
        // The command writes 70000 bytes to stderr, more than Linux's default 65536-byte pipe
        // capacity. If stderr were drained only after the process exits, the write would block and
        // "out" would never be printed. The 20-second preemptive limit turns such a hang into a
        // failure.
        ProcessResult result = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> ProcessHelper.getCommandAsFunction(
                new String[]{"sh", "-c", "head -c 70000 /dev/zero | tr '\\0' x >&2; echo out"}, 10L, TimeUnit.SECONDS).get());
        assertEquals("out", result.stdout);
    }
}
