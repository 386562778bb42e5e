/*
 * Turns a command line into a Supplier that, on each get(), starts the command as a new process
 * and returns its exit code with its trimmed standard output and error output. The operating
 * system is detected once when the class loads. getOsCmd adapts the command for that system. Two
 * reader threads drain the outputs while a timed wait runs. A timeout or any start or wait failure
 * reaches the caller as a CompletionException.
 */
package com.evlavio.cubicprints.worker.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessHelper {

    private enum OS {
        Windows,
        Unix,
        Mac
    }

    private static final Logger LOG = LoggerFactory.getLogger(ProcessHelper.class);
    /**
     * getOs throws on an unrecognized name, and this runs during class initialization, so no
     * method here can be used on such a system.
     */
    private static final OS os = getOs(System.getProperty("os.name"));

    private static OS getOs(String os) {
        os = os.toLowerCase();
        if (os.contains("win")) {
            return OS.Windows;
        } else if (os.contains("nix") || os.contains("nux")) {
            return OS.Unix;
        } else if (os.contains("mac")) {
            return OS.Mac;
        } else {
            throw new IllegalStateException(String.format("Unknown operation system: %s", os));
        }
    }

    private static List<String> getOsCmd(List<String> cmd) {
        // The copy is needed because the caller passes an Arrays.asList view, which is fixed size
        // and would reject the inserts below.
        cmd = new ArrayList<>(cmd);
        // Unix and Mac get the command unchanged; on Windows, {"dir"} becomes {"cmd", "/c",
        // "dir"}.
        switch (os) {
            case Windows:
                // Run through the Windows command interpreter
                cmd.add(0, "cmd");
                cmd.add(1, "/c");
                break;
        }
        return cmd;
    }

    private static String getProcessErrorOutput(Process process) {
        try (InputStream inputStream = process.getErrorStream();
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {

            StringBuilder builder = new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
                // Each line gets the platform separator appended, so the text ends with one; the
                // caller's trim() removes it.
                builder.append(System.getProperty("line.separator"));
                LOG.error(line);
            }
            return builder.toString();

        } catch (IOException ex) {
            // A read failure yields the exception message as the output text rather than failing
            // the command.
            return ex.getMessage();
        }
    }

    private static String getProcessNormalOutput(Process process) {
        try (InputStream inputStream = process.getInputStream();
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {

            StringBuilder builder = new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
                builder.append(System.getProperty("line.separator"));
                LOG.info(line);
            }
            return builder.toString();

        } catch (IOException ex) {
            return ex.getMessage();
        }
    }

    public static Supplier<ProcessResult> getCommandAsFunction(String[] cmd, Long timeout, TimeUnit unit) {
        // Nothing runs when the supplier is built; each get() starts a fresh process.
        return () -> {
            try {
                List<String> osCmd = getOsCmd(Arrays.asList(cmd));
                LOG.info("Execute command: {}", String.join(" ", osCmd));
                Process process = new ProcessBuilder(osCmd).start();

                // Both outputs are read while the process runs, so neither a full pipe nor an
                // output left open keeps the timed wait below from running.
                CompletableFuture<String> stdout = CompletableFuture.supplyAsync(() -> getProcessNormalOutput(process).trim(), r -> new Thread(r).start());
                CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> getProcessErrorOutput(process).trim(), r -> new Thread(r).start());

                // waitFor returns false when the timeout elapses before the process exits.
                boolean completed = process.waitFor(timeout, unit);
                if (!completed) {
                    // The reader threads are not stopped here; they end when the destroyed
                    // process's streams close.
                    process.destroy();
                    throw new TimeoutException("Process timeout");
                }

                int exitValue = process.exitValue();
                // join() blocks until each reader has reached the end of its stream, so the full
                // output is returned.
                return new ProcessResult(exitValue, stdout.join(), stderr.join());

            } catch (Exception ex) {
                // Wrapping lets checked exceptions, including the timeout above, leave a Supplier,
                // which cannot throw them directly.
                throw new CompletionException(ex);
            }
        };
    }
}
