/*
 * Plain stand-in for GLGraphics' texture: copying it into an image leaves the image blank.
 */
package codeanticode.glgraphics;

import processing.core.PImage;

public class GLTexture extends PImage {
    public GLTexture(int width, int height) {
        super(width, height);
    }

    public void getImage(PImage image) {
    }
}
