/*
 * Renders a model file into images by running an external command that is built from configured
 * options and run on the configured executor. The operating system is found once, in the
 * constructor, and decides how the command is launched. render checks its inputs, wraps each
 * argument in quotes, fills the command pattern and adds a Windows prefix where needed, then runs
 * the command asynchronously. Standard output and standard error are drained on their own threads.
 * On success the future yields the twelve expected image files in the output directory; on failure
 * it completes exceptionally with the error text in a RenderServiceException.
 */
package com.evlavio.cubicprints.worker.render.p5;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class P5RenderService implements RenderService {

 	private final static Logger LOG = LoggerFactory.getLogger(P5RenderService.class);

	private final static String WIN_CMD_PREFIX = "cmd /c ";

	private enum OS {
    Windows,
    Unix,
    Mac
  }

	private OS os;
	private P5RenderServiceOptions parameters;

	public P5RenderService(P5RenderServiceOptions parameters) throws RenderServiceException {
		this.parameters = parameters;
		os = getOs(parameters.os.toLowerCase());
		LOG.debug("Started {}", P5RenderService.class.getSimpleName());
	}

	/**
	 * Matches by substring in a fixed order, so "Windows 10" gives Windows, "Linux" matches "nux"
	 * and gives Unix, and "Mac OS X" gives Mac; any other name makes the service constructor
	 * throw.
	 */
	private static OS getOs(String os) throws RenderServiceException {
		os = os.toLowerCase();
		if(0 <= os.indexOf("win")) {
			return OS.Windows;
		}
		if(0 <= os.indexOf("nix") || 0 <= os.indexOf("nux")) {
			return OS.Unix;
		}
		if(0 <= os.indexOf("mac")) {
			return OS.Mac;
		}
		throw new RenderServiceException(
			String.format("Unknown operation system: %s", os)
		);
	}

	private static String getOsSpecificCmd(String cmd, OS os) {
		switch(os) {
			// Windows falls through to the shared return after the prefix is added, so Unix and
			// Mac return the command unchanged.
			case Windows:
				cmd = WIN_CMD_PREFIX + cmd;
			case Unix:
			case Mac:
      default: return cmd;
		}
	}

	/**
	 * Quoting keeps a value that contains spaces, such as a path, as a single argument when the
	 * shell splits the command line.
	 */
	private static String quote(String filename) {
		return String.format("\"%s\"", filename);
	}

	private Runnable getExecuteFunction(String osCmd) {
		return () -> {
				LOG.debug("Working dir: {}", System.getProperty("user.dir"));
				int complete;
				Process proc;
				try {
    			// cmd /c parses the quoted arguments on Windows, as sh -c does elsewhere
    			proc = OS.Windows == os ? Runtime.getRuntime().exec(osCmd, null)
    					: Runtime.getRuntime().exec(new String[]{"sh", "-c", osCmd}, null);
    		} catch(IOException ex) {
					throw new CompletionException(ex);
				}
				// Both outputs are read while the process runs, so a full pipe cannot block it.
				CompletableFuture<String> errOutput = CompletableFuture.supplyAsync(() -> getProcErr(proc), r -> new Thread(r).start());
				CompletableFuture<String> infoOutput = CompletableFuture.supplyAsync(() -> getProcInfo(proc), r -> new Thread(r).start());
				try {
					complete = proc.waitFor();
				} catch(InterruptedException ex) {
					proc.destroy();
					throw new CompletionException(ex);
				}
				// Success needs a zero exit code; otherwise the stderr text is logged and becomes
				// the message of the failure.
				if((0 == complete) && (0 == proc.exitValue())) {
					String info = infoOutput.join();
					LOG.info(info);
				} else {
        	String err = errOutput.join();
        	LOG.error(err);
          throw new CompletionException(new RenderServiceException(err));
        }
		};
	}

	private static String getProcErr(Process proc) {
		try(InputStream is = proc.getErrorStream()) {
				StringWriter writer = new StringWriter();
				IOUtils.copy(is, writer, "UTF-8");
				return writer.toString();
		} catch(IOException ex) {
			return ex.getMessage();
		}
	}

	private static String getProcInfo(Process proc) {
		try(InputStream is = proc.getInputStream()) {
				StringWriter writer = new StringWriter();
				IOUtils.copy(is, writer, "UTF-8");
				return writer.toString();
		} catch(IOException ex) {
			return ex.getMessage();
		}
	}

	@Override
  public Render render(File model) throws RenderServiceException {
		// Uses the model's own folder as the output directory.
		return render(model, model.getAbsoluteFile().getParentFile());
	}

  @Override
  public Render render(File model, File dir) throws RenderServiceException {
    if(!model.isFile()) {
    	throw new RenderServiceException(
				String.format("Not a file: %s", model.getName())
			);
    }
    if(!dir.isDirectory()) {
    	throw new RenderServiceException(
				String.format("Not a directory: %s", dir.getName())
			);
    }
    // The order here fixes the MessageFormat indexes: {0} jar, {1} model path, {2} size, {3}
    // rendering mode, {4} face number, {5} output directory, {6} image format.
    Object[] argArray = Stream.of(
				parameters.jar,
				FilenameUtils.normalize(model.getAbsolutePath()),
				parameters.size,
				parameters.renderingMode,
				parameters.faceNum,
				FilenameUtils.normalize(dir.getAbsolutePath()),
				parameters.imgFormat
    ).map(P5RenderService::quote).toArray();
		// MessageFormat treats single quotes in the pattern as escapes, so a literal quote in the
		// pattern must be written twice.
		String cmd = MessageFormat.format(
				parameters.renderCmdFormat, argArray
			);
		String osCmd = getOsSpecificCmd(cmd, os);
		LOG.debug("Execute command: {}", osCmd);
		Runnable renderTask = getExecuteFunction(osCmd);
		// The result list is built only after the process succeeds and is not checked against
		// disk: indexes 0 to 11 are each formatted into imgFormat and resolved inside the output
		// directory.
		CompletableFuture<List<File>> future = CompletableFuture
			.runAsync(renderTask, parameters.executor)
			.thenApply(x ->
			  IntStream.range(0, 12).boxed()
				.map(j -> String.format(parameters.imgFormat, j))
				.map(name -> new File(
					FilenameUtils.normalize(dir.getAbsolutePath()), name)
				)
				.collect(Collectors.toList())
			);
    return new RenderImpl(future);
  }

}
