/*
 * Adapts a CompletableFuture of rendered files to the Render interface. The get methods block on
 * the future and rewrap its checked failures in the unchecked RenderServiceException, while the
 * listener setters attach callbacks to that same future.
 */
package com.evlavio.cubicprints.worker.render.p5;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

public class RenderImpl implements Render {
    private CompletableFuture<List<File>> delegate;

    public RenderImpl(CompletableFuture<List<File>> future) {
        this.delegate = future;
    }

    @Override
    public List<File> get() throws RenderServiceException {
        try {
            return delegate.get();
        } catch (InterruptedException ex) {
            throw new RenderServiceException(ex);
        } catch (ExecutionException ex) {
            // The original render failure sits two causes deep here, as the cause of the wrapped
            // ExecutionException.
            throw new RenderServiceException(ex);
        }
    }

    @Override
    public List<File> get(long timeout, TimeUnit unit) throws RenderServiceException {
        try {
            return delegate.get(timeout, unit);
        } catch (InterruptedException ex) {
            throw new RenderServiceException(ex);
        } catch (ExecutionException ex) {
            throw new RenderServiceException(ex);
        } catch (TimeoutException ex) {
            throw new RenderServiceException(ex);
        }
    }

    @Override
    public void setSuccessListener(Consumer<List<File>> func) {
        // The stage returned by thenAccept is discarded, so an exception thrown by the listener
        // never reaches get.
        delegate.thenAccept(func);
    }

    @Override
    public void setErrorListener(Function<Throwable, List<File>> func) {
        // Whatever the function returns only completes the discarded stage from exceptionally; get
        // still throws.
        delegate.exceptionally(func);
    }
}
