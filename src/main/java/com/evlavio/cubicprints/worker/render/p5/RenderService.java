package com.evlavio.cubicprints.worker.render.p5;

import java.io.File;

/**
 * Returns a pending Render; failures may be thrown here or surface later through the Render.
 */
public interface RenderService {

    /**
     * Renders the given {@code sketch}.
     *
     * @param sketch p5 js script<br/>
     * @return pending render producing the generated files
     * @throws RenderServiceException if something goes wrong
     */
    Render render(File sketch) throws RenderServiceException;

    /**
     * Renders the given {@code sketch} with the {@code params} file.
     *
     * @param sketch p5 js script<br/>
     * @param params p5 js params file
     * @return pending render producing the generated files
     * @throws RenderServiceException if something goes wrong
     */
    Render render(File sketch, File params) throws RenderServiceException;

}
