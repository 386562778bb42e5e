/*
 * Renders a model file, optionally into a given directory, returning a Render of the resulting
 * files.
 */
package com.evlavio.cubicprints.worker.api.reporter.render;

import java.io.File;

public interface RenderService {

    public Render render(File model) throws RenderServiceException;

    public Render render(File model, File dir) throws RenderServiceException;
}
