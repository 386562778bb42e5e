/*
 * Describes a pending render whose result is a list of files, which callers can wait for,
 * optionally with a timeout, or observe through success and error callbacks.
 */
package com.evlavio.cubicprints.worker.api.reporter.render;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

public interface Render {

    public List<File> get() throws RenderServiceException;

    public List<File> get(long timeout, TimeUnit unit) throws RenderServiceException;

    public void setSuccessListener(Consumer<List<File>> func);

    public void setErrorListener(Function<Throwable, List<File>> func);
}
