/*
 * Plain stand-in for Processing 1's PGraphicsOpenGL: a surface with a GL whose calls do nothing.
 */
package processing.opengl;

import javax.media.opengl.GL;

import processing.core.PGraphics;

public class PGraphicsOpenGL extends PGraphics {
    public GL gl = new GL();

    public void beginGL() {
    }

    public void endGL() {
    }
}
