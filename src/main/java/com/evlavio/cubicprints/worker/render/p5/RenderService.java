package com.evlavio.cubicprints.worker.render.p5;

import java.io.File;

/**
 * Returns a pending Render; failures may be thrown here or surface later through the Render.
 */
public interface RenderService {

    /**
     * Renders the given {@code model}.
     *
     * @param model model file<br/>
     * @return pending render producing the generated files
     * @throws RenderServiceException if something goes wrong
     */
    Render render(File model) throws RenderServiceException;

    /**
     * Renders the given {@code model} into the {@code dir} folder.
     *
     * @param model model file<br/>
     * @param dir folder of the rendered images
     * @return pending render producing the generated files
     * @throws RenderServiceException if something goes wrong
     */
    Render render(File model, File dir) throws RenderServiceException;

}
