/*
 * Plain stand-in for GLGraphics' on-screen renderer: drawing a model does nothing.
 */
package codeanticode.glgraphics;

import processing.opengl.PGraphicsOpenGL;

public class GLGraphics extends PGraphicsOpenGL {
    public void model(GLModel model) {
    }
}
