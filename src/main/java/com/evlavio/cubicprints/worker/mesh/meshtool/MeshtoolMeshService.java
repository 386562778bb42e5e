/*
 * Runs an external meshtool command-line program to convert, simplify, repair, add thickness data
 * to, or describe mesh model files, returning CompletableFutures of MeshResult. The constructor
 * first runs the program synchronously with --version and refuses to build the service unless the
 * first output line matches the required version. Each operation builds an argument array of
 * normalized absolute paths and runs it on the given executor through ProcessHelper with a
 * timeout. It then maps the exit code to a MeshResult.Status: the file operations share
 * handleResultByDefault, while info parses a JSON file written to a temporary directory and
 * deletes that directory afterward.
 */
package com.evlavio.cubicprints.worker.mesh.meshtool;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.evlavio.cubicprints.worker.api.mesh.MeshData;
import com.evlavio.cubicprints.worker.api.mesh.MeshResult;
import com.evlavio.cubicprints.worker.api.mesh.MeshService;
import com.evlavio.cubicprints.worker.utils.ProcessHelper;
import com.evlavio.cubicprints.worker.utils.ProcessResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeshtoolMeshService implements MeshService {

    private static final Logger LOG = LoggerFactory.getLogger(MeshtoolMeshService.class);
    /**
     * Timeout used by the overloads that take none: 60 with the unit below, so each short call
     * allows a meshtool run one minute.
     */
    public static final Long DEFAULT_TIMEOUT = 60L;
    public static final TimeUnit DEFAULT_TIMEOUT_TIMEUNIT = TimeUnit.SECONDS;

    private Executor executor;
    /**
     * Path or command name of the meshtool executable; it becomes the first element of every
     * command array.
     */
    private String meshtool;
    /**
     * Compared by exact string equality against the first line of --version output, so surrounding
     * whitespace is trimmed but any other difference fails.
     */
    private String requiredVersion;

    /**
     * Fields are assigned before the version check because checkMeshtoolVersion reads meshtool and
     * requiredVersion; a failing check throws out of the constructor, so no instance exists for a
     * missing or mismatched tool.
     */
    public MeshtoolMeshService(Executor executor, String meshtool, String version) {
        this.executor = executor;
        this.meshtool = meshtool;
        requiredVersion = version;
        checkMeshtoolVersion();
        LOG.debug("Started {}", MeshtoolMeshService.class.getSimpleName());
    }

    private void checkMeshtoolVersion() {
        String[] cmd = new String[]{meshtool, "--version"};
        try {
            // Calls the supplier's get directly, so the check blocks the constructing thread,
            // limited to one second, instead of using the executor.
            ProcessResult result = ProcessHelper.getCommandAsFunction(cmd, 1L, TimeUnit.SECONDS).get();
            if (0 != result.exitValue) {
                // MeshtoolError extends Error, so the catch (Exception) below does not catch it
                // and it leaves the constructor unwrapped, unlike the version mismatch, which is
                // rewrapped in a RuntimeException.
                throw new MeshtoolError(String.format("Meshtool exit code: %d", result.exitValue));
            }

            // Takes the first line of the trimmed stdout and trims it again, so any further lines
            // of version output are ignored.
            String version = result.stdout.trim().split("\n")[0].trim();
            if (!version.equals(requiredVersion)) {
                LOG.error("Required meshtool version is {} but found {}", requiredVersion, version);
                throw new RuntimeException("Meshtool version is not appropriate");
            }
            LOG.info("Meshtool version: {}", version);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static void createParentDirectory(File file) {
        try {
            // forceMkdir creates any missing ancestors and succeeds if the directory already
            // exists; an IOException becomes unchecked and is thrown from the calling method
            // before any future is created.
            FileUtils.forceMkdir(file.getParentFile());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public CompletableFuture<MeshResult<File>> convert(File model, File result) {
        // Delegates with the 60-second default.
        return convert(model, result, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT_TIMEUNIT);
    }

    @Override
    public CompletableFuture<MeshResult<File>> convert(File src, File dst, Long timeout, TimeUnit unit) {
        createParentDirectory(dst);
        String[] cmd = new String[]{
                meshtool,
                "--model-file", FilenameUtils.normalize(src.getAbsolutePath()),
                "--model-file-converted", FilenameUtils.normalize(dst.getAbsolutePath())
        };
        // handle turns both a thrown error and any exit code into a MeshResult, so the returned
        // future completes normally for process failures; an exception from the supplier reaches
        // handle as error, wrapped in a CompletionException.
        return CompletableFuture.supplyAsync(ProcessHelper.getCommandAsFunction(cmd, timeout, unit), executor)
                .handle((ProcessResult result, Throwable error)
                        -> handleResultByDefault(result, error, dst));
    }

    @Override
    public CompletableFuture<MeshResult<File>> simplify(File model, File result, Integer maxFaceNumber) {
        return simplify(model, result, maxFaceNumber, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT_TIMEUNIT);
    }

    @Override
    public CompletableFuture<MeshResult<File>> simplify(File src, File dst, Integer maxFaceNumber, Long timeout, TimeUnit unit) {
        createParentDirectory(dst);
        String[] cmd = new String[]{
                meshtool,
                "--model-file", FilenameUtils.normalize(src.getAbsolutePath()),
                "--model-file-simplified", FilenameUtils.normalize(dst.getAbsolutePath()),
                "-f", maxFaceNumber.toString()
        };
        return CompletableFuture.supplyAsync(ProcessHelper.getCommandAsFunction(cmd, timeout, unit), executor)
                .handle((ProcessResult result, Throwable error)
                        -> handleResultByDefault(result, error, dst));
    }

    @Override
    public CompletableFuture<MeshResult<MeshData>> info(File model) {
        return info(model, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT_TIMEUNIT);
    }

    @Override
    public CompletableFuture<MeshResult<MeshData>> info(File src, Long timeout, TimeUnit unit) {

        File info;
        try {
            // The temporary directory is created beside the source model, so src must have a
            // parent directory, and it is deleted once the run has been handled. Failure here
            // throws synchronously from info rather than through the future.
            Path path = Files.createTempDirectory(src.getParentFile().toPath(), null);
            // The fixed name info.json cannot clash between calls because each call gets its own
            // fresh temporary directory.
            info = new File(path.toFile(), "info.json");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        String[] cmd = new String[]{
                meshtool,
                "--model-file", FilenameUtils.normalize(src.getAbsolutePath()),
                "--compute-volume",
                "--compute-surface-area",
                "--compute-bounding-box",
                "--output-info-file", FilenameUtils.normalize(info.getAbsolutePath()),
        };

        // The chain ends with whenComplete deleting the temporary directory, so the caller's
        // future completes only after cleanup has run, whatever the outcome.
        return CompletableFuture.supplyAsync(ProcessHelper.getCommandAsFunction(cmd, timeout, unit), executor)
                .handle((ProcessResult result, Throwable error) -> {
                    // Any exception from launching or running the process yields InternalError
                    // with no data; the temporary directory is still removed afterward.
                    if (null != error) {
                        return new MeshResult<MeshData>(MeshResult.Status.InternalError, null, error);
                    }
                    switch (result.exitValue) {
                        case 0:
                            // Exit 0 succeeds only if the JSON file can be read: a missing or
                            // malformed info.json becomes InternalError carrying the IOException.
                            try (InputStream is = new FileInputStream(info)) {
                                ObjectMapper mapper = new ObjectMapper();
                                // SNAKE_CASE binds JSON keys such as surface_area to Java
                                // properties named like surfaceArea.
                                mapper.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);

                                MeshData data = mapper.readValue(is, MeshData.class);
                                return new MeshResult<MeshData>(MeshResult.Status.Ok, data, null);
                            } catch (IOException ex) {
                                return new MeshResult<MeshData>(MeshResult.Status.InternalError, null, ex);
                            }
                        // Same exit-code table as handleResultByDefault, but failures carry null
                        // data since no MeshData exists.
                        case 101:
                            return new MeshResult<MeshData>(MeshResult.Status.CantOpenMesh, null, null);
                        case 102:
                            return new MeshResult<MeshData>(MeshResult.Status.FOpenFail, null, null);
                        case 103:
                            return new MeshResult<MeshData>(MeshResult.Status.FileDoesNotExist, null, null);
                        case 110:
                            return new MeshResult<MeshData>(MeshResult.Status.InvalidFile, null, null);
                        case 111:
                            return new MeshResult<MeshData>(MeshResult.Status.UnexpectedEOF, null, null);
                        case 199:
                            return new MeshResult<MeshData>(MeshResult.Status.FormatNotSupported, null, null);
                        case 200:
                            return new MeshResult<MeshData>(MeshResult.Status.UnknownError, null, null);
                        case 250:
                            return new MeshResult<MeshData>(MeshResult.Status.AbortedByUser, null, null);
                        // An unlisted code, for example 1, gives MeshError with a MeshtoolError
                        // reading "Meshtool exit code: 1".
                        default:
                            return new MeshResult<MeshData>(MeshResult.Status.MeshError, null, new MeshtoolError(String.format("Meshtool exit code: %d", result.exitValue)));
                    }
                }).whenComplete((result, error) -> FileUtils.deleteQuietly(info.getParentFile()));
    }

    @Override
    public CompletableFuture<MeshResult<File>> repair(File model, File result) {
        return repair(model, result, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT_TIMEUNIT);
    }

    @Override
    public CompletableFuture<MeshResult<File>> repair(File src, File dst, Long timeout, TimeUnit unit) {
        createParentDirectory(dst);
        String[] cmd = new String[]{
                meshtool,
                "--model-file", FilenameUtils.normalize(src.getAbsolutePath()),
                "--model-file-repaired", FilenameUtils.normalize(dst.getAbsolutePath())
        };
        return CompletableFuture.supplyAsync(ProcessHelper.getCommandAsFunction(cmd, timeout, unit), executor)
                .handle((ProcessResult result, Throwable error)
                        -> handleResultByDefault(result, error, dst));
    }

    @Override
    public CompletableFuture<MeshResult<File>> computeThickness(File model, File result) {
        return computeThickness(model, result, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT_TIMEUNIT);
    }

    @Override
    public CompletableFuture<MeshResult<File>> computeThickness(File src, File dst, Long timeout, TimeUnit unit) {
        createParentDirectory(dst);
        String[] cmd = new String[]{
                meshtool,
                "--model-file", FilenameUtils.normalize(src.getAbsolutePath()),
                "--model-file-with-thickness", FilenameUtils.normalize(dst.getAbsolutePath())
        };
        return CompletableFuture.supplyAsync(ProcessHelper.getCommandAsFunction(cmd, timeout, unit), executor)
                .handle((ProcessResult result, Throwable error)
                        -> handleResultByDefault(result, error, dst));
    }

    /**
     * Shared mapping for the file-producing operations: an error gives InternalError with no file,
     * while a listed exit code gives its Status and still returns dst, even for failure codes
     * where the output file may not have been written.
     */
    private MeshResult<File> handleResultByDefault(ProcessResult result, Throwable error, File dst) {
        if (null != error) {
            return new MeshResult<File>(MeshResult.Status.InternalError, null, error);
        } else {
            switch (result.exitValue) {
                case 0:
                    return new MeshResult<File>(MeshResult.Status.Ok, dst, null);
                case 101:
                    return new MeshResult<File>(MeshResult.Status.CantOpenMesh, dst, null);
                case 102:
                    return new MeshResult<File>(MeshResult.Status.FOpenFail, dst, null);
                case 103:
                    return new MeshResult<File>(MeshResult.Status.FileDoesNotExist, dst, null);
                case 110:
                    return new MeshResult<File>(MeshResult.Status.InvalidFile, dst, null);
                case 111:
                    return new MeshResult<File>(MeshResult.Status.UnexpectedEOF, dst, null);
                case 199:
                    return new MeshResult<File>(MeshResult.Status.FormatNotSupported, dst, null);
                case 200:
                    return new MeshResult<File>(MeshResult.Status.UnknownError, dst, null);
                case 250:
                    return new MeshResult<File>(MeshResult.Status.AbortedByUser, dst, null);
                // Unlisted codes are the only case where dst is dropped: MeshError with a null
                // value and a MeshtoolError naming the code.
                default:
                    return new MeshResult<File>(MeshResult.Status.MeshError, null, new MeshtoolError(String.format("Meshtool exit code: %d", result.exitValue)));
            }
        }
    }

}
