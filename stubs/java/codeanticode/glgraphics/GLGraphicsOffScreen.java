/*
 * Plain stand-in for GLGraphics' off-screen renderer: a surface of the given size whose texture is
 * a blank image of that size.
 */
package codeanticode.glgraphics;

import processing.core.PApplet;
import processing.opengl.PGraphicsOpenGL;

public class GLGraphicsOffScreen extends PGraphicsOpenGL {
    private final GLTexture texture;

    public GLGraphicsOffScreen(PApplet parent, int width, int height, boolean multisample, int samples) {
        setSize(width, height);
        texture = new GLTexture(width, height);
    }

    public GLTexture getTexture() {
        return texture;
    }

    public void model(GLModel model) {
    }
}
