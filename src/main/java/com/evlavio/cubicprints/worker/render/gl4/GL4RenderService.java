/*
 * Renders a model file asynchronously: each call builds a fresh GL4Renderer from the shared
 * options, and a task on the supplied executor sets it up, starts its animation and waits for the
 * image files; that task's future is wrapped in a RenderImpl.
 */
package com.evlavio.cubicprints.worker.render.gl4;

import com.evlavio.cubicprints.worker.render.p5.Render;
import com.evlavio.cubicprints.worker.render.p5.RenderImpl;
import com.evlavio.cubicprints.worker.render.p5.RenderService;
import com.evlavio.cubicprints.worker.render.p5.RenderServiceException;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class GL4RenderService implements RenderService {
    private Executor executor;
    private GL4RenderServiceOptions options;

    public GL4RenderService(Executor executor, GL4RenderServiceOptions options) {
        this.executor = executor;
        this.options = options;
    }

    @Override
    public Render render(File model) throws RenderServiceException {
        // Images go to the current working directory.
        return render(model, new File("."));
    }

    @Override
    public Render render(File model, File dir) throws RenderServiceException {
        final GL4Renderer renderer = new GL4Renderer(options.width, options.height, options.retina, model, dir, options.imageFilenameFormat);
        // The executor thread blocks here until every angle is drawn and the window is disposed,
        // since only dispose completes the renderer's future, or until drawing fails.
        CompletableFuture<List<File>> future = CompletableFuture.supplyAsync(() -> {
            // Setup runs on the executor thread, so a model that fails to load fails the returned
            // future rather than this call.
            renderer.setup();
            try {
                return renderer.start().get();
            } catch (ExecutionException | InterruptedException ex) {
                // Throwing here makes supplyAsync complete the outer future exceptionally.
                throw new RenderServiceException(ex);
            }
        }, executor);
        return new RenderImpl(future);
    }
}
