package com.evlavio.cubicprints.worker.api.reporter.render.p5;

import java.util.concurrent.Executor;

/**
 * Object that aggregates options of {@link P5RenderService}
 * Rendered images are named by {@code imgFormat}, a {@link String#format} pattern
 * that takes the model name and the ordinal number of the image.
 */
public class P5RenderServiceOptions {
    /**
     * Runs the task that starts and waits for the render process.
     */
    public Executor executor;
    /**
     * Operation system.
     */
    public String os;
    /**
     * Image resolution:
     * e.g. {@code "1260,1260"} - width and height
     */
    public String size;
    /**
     * Rendering mode:
     * e.g. {@code "screen"} or {@code "offscreen"}
     */
    public String renderingMode;
    /**
     * Minimum number of faces:
     * e.g. {@code "2000"}
     */
    public String faceNum;
    /**
     * The same pattern is used by the service to list the result files and by the renderer to name
     * the saved images. For example, "%s_%d.png" with "cube.stl" and 3 gives "cube.stl_3.png".
     */
    public String imgFormat;
    public String jar;
    /**
     * A MessageFormat pattern with placeholders {0} to {7}. Each one receives an already quoted
     * argument.
     */
    public String renderCmdFormat;

    public P5RenderServiceOptions(Executor executor, String os, String size, String renderingMode, String faceNum, String imgFormat, String jar, String renderCmdFormat) {
        this.executor = executor;
        this.os = os;
        this.size = size;
        this.renderingMode = renderingMode;
        this.faceNum = faceNum;
        this.imgFormat = imgFormat;
        this.jar = jar;
        this.renderCmdFormat = renderCmdFormat;
    }

    /**
     * Defines operation system from system property
     */
    public P5RenderServiceOptions(Executor executor, String size, String renderingMode, String faceNum, String imgFormat, String jar, String renderCmdFormat) {
        // The os.name value must contain win, nix, nux or mac, or the service constructor throws.
        this(executor, System.getProperty("os.name"), size, renderingMode, faceNum, imgFormat, jar, renderCmdFormat);
    }

}
