/*
 * Adapts a CompletableFuture of rendered files to Render, wrapping the checked exceptions of its
 * blocking gets in unchecked RenderServiceException and attaching listeners as dependent stages of
 * that same future.
 */
package com.evlavio.cubicprints.worker.api.reporter.render;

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
        delegate = future;
    }

    @Override
    public List<File> get() throws RenderServiceException {
        try {
            return delegate.get();
        } catch (InterruptedException ex) {
            throw new RenderServiceException(ex);
        } catch (ExecutionException ex) {
            // The wrapped ExecutionException holds the render's own failure as its cause, so
            // callers unwrap twice.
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
        // Runs func once the future completes normally, immediately on this thread if already
        // done; failures skip it.
        delegate.thenAccept(func);
    }

    @Override
    public void setErrorListener(Function<Throwable, List<File>> func) {
        // The list func returns only completes a discarded stage, so get still throws after a
        // failure.
        delegate.exceptionally(func);
    }
}
