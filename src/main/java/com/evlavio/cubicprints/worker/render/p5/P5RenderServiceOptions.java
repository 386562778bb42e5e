/*
 * Holds the settings for P5RenderService as public mutable fields. The shorter constructor takes
 * the operating system name from the JVM's os.name property.
 */
package com.evlavio.cubicprints.worker.render.p5;

import java.util.concurrent.Executor;

public class P5RenderServiceOptions {

    public Executor executor;

    /**
     * Lowercased and matched by substring against win, nix, nux and mac; any other value makes the
     * service constructor throw.
     */
    public String os;

    public String size;

    public String renderingMode;

    public String faceNum;

    /**
     * Passed to the command as an argument and also used as a String.format pattern that takes one
     * index from 0 to 11.
     */
    public String imgFormat;

    public String jar;

    /**
     * MessageFormat pattern that receives seven quoted arguments, {0} to {6}.
     */
    public String renderCmdFormat;

    public P5RenderServiceOptions(
      Executor executor,
      String os,
        String size,
        String renderingMode,
        String faceNum,
        String imgFormat,
        String jar,
        String renderCmdFormat) {
      this.executor = executor;
      this.os = os;
        this.size = size;
        this.renderingMode = renderingMode;
        this.faceNum = faceNum;
        this.imgFormat = imgFormat;
        this.jar = jar;
        this.renderCmdFormat = renderCmdFormat;
    }

    public P5RenderServiceOptions(
      Executor executor,
      String size,
      String renderingMode,
      String faceNum,
      String imgFormat,
      String jar,
      String renderCmdFormat) {
      this(
        executor,
        System.getProperty("os.name"),
        size,
        renderingMode,
        faceNum,
        imgFormat,
        jar,
        renderCmdFormat
      );
    }

}
