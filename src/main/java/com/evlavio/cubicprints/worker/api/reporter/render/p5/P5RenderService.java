package com.evlavio.cubicprints.worker.api.reporter.render.p5;

import com.evlavio.cubicprints.worker.api.reporter.render.Render;
import com.evlavio.cubicprints.worker.api.reporter.render.RenderImpl;
import com.evlavio.cubicprints.worker.api.reporter.render.RenderService;
import com.evlavio.cubicprints.worker.api.reporter.render.RenderServiceException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Render service using P5 library and external java application {@code com.evlavio.cubicprints.worker.api.reporter.render.p5.P5Renderer.java}
 */
public class P5RenderService implements RenderService {

    /**
     * Only Windows changes the command line: it gets the cmd /c prefix. Unix and Mac run the
     * command through sh -c.
     */
    private enum OS {
        Windows,
        Unix,
        Mac;
    }

    private static final Logger LOG = LoggerFactory.getLogger(P5RenderService.class);
    private static final String WIN_CMD_PREFIX = "cmd /c ";
    private static final String RENDER_PROJECT_FOLDER = "cubicprints-worker-render-service-p5";

    private OS os;
    private P5RenderServiceOptions parameters;

    public P5RenderService(P5RenderServiceOptions parameters) throws RenderServiceException {
        this.parameters = parameters;
        os = getOs(parameters.os.toLowerCase());
        LOG.debug("Started {}", P5RenderService.class.getSimpleName());
    }

    /**
     * Matches by substring in the order win, nix or nux, mac, and the first match wins, e.g. "Windows 10"
     * gives Windows. Any other name throws, so the service cannot be built.
     */
    private static OS getOs(String os) throws RenderServiceException {
        os = os.toLowerCase();
        if (0 <= os.indexOf("win")) {
            return OS.Windows;
        } else if (0 <= os.indexOf("nix") || 0 <= os.indexOf("nux")) {
            return OS.Unix;
        } else if (0 <= os.indexOf("mac")) {
            return OS.Mac;
        } else {
            throw new RenderServiceException(String.format("Unknown operation system: %s", os));
        }
    }

    /**
     * On Windows the command runs through cmd /c so the shell parses the whole command line.
     */
    private static String getOsSpecificCmd(String cmd, OS os) {
        switch (os) {
            case Windows:
                return WIN_CMD_PREFIX + cmd;
            default:
                return cmd;
        }
    }

    /**
     * Wraps the value in double quotes so paths with spaces stay one argument. checkQuotable must
     * pass first.
     */
    private static String quote(String filename) {
        return String.format("\"%s\"", filename);
    }

    /**
     * A double quote inside the value would end the quoted argument early, so such values are
     * refused.
     */
    private static void checkQuotable(String value) throws RenderServiceException {
        if (value.indexOf('"') >= 0) {
            throw new RenderServiceException(String.format("Unsupported character in: %s", value));
        }
    }

    /**
     * Returns a task that runs the command in the render project folder.
     * A failed start, an interruption or a non-zero exit makes the task throw a {@link CompletionException}.
     *
     * @param osCmd operation system command
     * @return task that executes rendering
     */
    public Runnable getExecuteFunction(String osCmd) {
        return () -> {
            LOG.debug("Working dir: {}", System.getProperty("user.dir"));
            String parentPath = new File(System.getProperty("user.dir")).getParent();
            File newWorkingDir = Paths.get(parentPath, RENDER_PROJECT_FOLDER).toFile();
            LOG.debug("Working dir: {}", newWorkingDir);
            Process proc;
            try {
                // cmd /c parses the quoted arguments on Windows, as sh -c does elsewhere
                proc = OS.Windows == os ? Runtime.getRuntime().exec(osCmd, null, newWorkingDir)
                        : Runtime.getRuntime().exec(new String[]{"sh", "-c", osCmd}, null, newWorkingDir);
            } catch (IOException ex) {
                throw new CompletionException(ex);
            }
            // Both outputs are read while the process runs, so a full pipe cannot block it.
            CompletableFuture<String> errOutput = CompletableFuture.supplyAsync(() -> getProcErr(proc), r -> new Thread(r).start());
            CompletableFuture<String> infoOutput = CompletableFuture.supplyAsync(() -> getProcInfo(proc), r -> new Thread(r).start());
            // waitFor returns the process exit code. Any non-zero value is treated as a failed
            // render.
            int complete;
            try {
                complete = proc.waitFor();
            } catch (InterruptedException ex) {
                proc.destroy();
                throw new CompletionException(ex);
            }
            if (0 != complete || 0 != proc.exitValue()) {
                // The text of standard error becomes the failure message.
                String err = errOutput.join();
                LOG.error(err);
                throw new CompletionException(new RenderServiceException(err));
            } else {
                String info = infoOutput.join();
                LOG.info(info);
            }
        };
    }

    private static String getProcErr(Process proc) {
        try (InputStream is = proc.getErrorStream()) {
            StringWriter writer = new StringWriter();
            IOUtils.copy(is, writer, "UTF-8");
            return writer.toString();
        } catch (IOException ex) {
            return ex.getMessage();
        }

    }

    private static String getProcInfo(Process proc) {
        try (InputStream is = proc.getInputStream()) {
            StringWriter writer = new StringWriter();
            IOUtils.copy(is, writer, "UTF-8");
            return writer.toString();
        } catch (IOException ex) {
            return ex.getMessage();
        }
    }

    @Override
    public Render render(File model) throws RenderServiceException {
        // The images are written into the model's own directory.
        return this.render(model, model.getAbsoluteFile().getParentFile());
    }

    @Override
    public Render render(File model, File dir) throws RenderServiceException {
        if (!model.isFile()) {
            throw new RenderServiceException(String.format("Not a file: %s", model.getName()));
        }
        if (!dir.isDirectory()) {
            throw new RenderServiceException(String.format("Not a directory: %s", dir.getName()));
        }
        // These three values are quoted in the command, so they are checked for double quotes
        // first.
        checkQuotable(model.getAbsolutePath());
        checkQuotable(dir.getAbsolutePath());
        checkQuotable(model.getName());
        //format cmd
        Object[] argArray = Arrays.asList(parameters.jar
                , FilenameUtils.normalize(model.getAbsolutePath())
                , parameters.size
                , parameters.renderingMode
                , parameters.faceNum
                , FilenameUtils.normalize(dir.getAbsolutePath())
                , model.getName()
                , parameters.imgFormat)
                .stream()
                .map(s -> quote(s))
                .toArray();
        // The arguments fill {0}..{7} in order: jar, model path, size, mode, face count, output
        // dir, model name, image format. Every argument is quoted.
        String cmd = MessageFormat.format(parameters.renderCmdFormat, argArray);
        //format os specific cmd
        String osCmd = getOsSpecificCmd(cmd, os);
        LOG.debug("Execute command: {}", osCmd);
        //run
        Runnable renderTask = this.getExecuteFunction(osCmd);
        // After the process succeeds, the result lists 12 file names, from format(imgFormat, model
        // name, 0..11). This matches the 12 shots the renderer saves. The files are named here but
        // not checked for existence.
        CompletableFuture<List<File>> future = CompletableFuture.runAsync(renderTask, parameters.executor)
                .thenApply(x -> IntStream.range(0, 12)//FIXME magic number
                        .boxed()
                        .map(j -> String.format(parameters.imgFormat, model.getName(), j))
                        .map(name -> new File(FilenameUtils.normalize(dir.getAbsolutePath()), name))
                        .collect(Collectors.toList()));
        return new RenderImpl(future);
    }
}
