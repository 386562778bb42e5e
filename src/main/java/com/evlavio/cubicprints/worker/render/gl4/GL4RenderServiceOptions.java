/*
 * Mutable holder for window size, retina flag and filename pattern; the constructor overwrites
 * every default.
 */
package com.evlavio.cubicprints.worker.render.gl4;

public class GL4RenderServiceOptions {
    public int width = 640;
    public int height = 480;
    public boolean retina = false;
    /**
     * String.format receives the frame number, 1 to 12.
     */
    public String imageFilenameFormat = "snapshot-%d.png";

    public GL4RenderServiceOptions(int width, int height, boolean retina, String imageFileFormat) {
        this.width = width;
        this.height = height;
        this.retina = retina;
        this.imageFilenameFormat = imageFileFormat;
    }
}
