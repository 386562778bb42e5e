package com.evlavio.cubicprints.worker.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class ProcessHelperTest {

    @Test
    void returnsExitValueAndOutputs() {
        ProcessResult result = ProcessHelper.getCommandAsFunction(
                new String[]{"sh", "-c", "echo out; echo err >&2; exit 3"}, 5L, TimeUnit.SECONDS).get();
        assertEquals(3, result.exitValue);
        assertEquals("out", result.stdout);
        assertEquals("err", result.stderr);
    }

    @Test
    void commandPastItsTimeoutFails() {
        // The command closes its output at once and keeps running past the timeout.
        CompletionException ex = assertThrows(CompletionException.class, () -> ProcessHelper.getCommandAsFunction(
                new String[]{"sh", "-c", "exec >/dev/null 2>&1; sleep 5"}, 200L, TimeUnit.MILLISECONDS).get());
        assertInstanceOf(TimeoutException.class, ex.getCause());
    }
}
