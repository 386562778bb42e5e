/*
 * Defines a handle on a pending render that yields the rendered files, either by blocking in get
 * or through success and error callbacks.
 */
package com.evlavio.cubicprints.worker.render.p5;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

public interface Render {
    List<File> get() throws RenderServiceException;
    List<File> get(long timeout, TimeUnit unit) throws RenderServiceException;
    void setSuccessListener(Consumer<List<File>> listener);
    void setErrorListener(Function<Throwable, List<File>> listener);
}
