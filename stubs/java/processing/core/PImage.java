/*
 * Plain stand-in for Processing 1's PImage (no renderer is rebuilt here): it knows its size, and
 * save writes a blank PNG of that size.
 */
package processing.core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public class PImage {
    public int width, height;

    public PImage() {
    }

    public PImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void save(String filename) {
        try {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", new File(filename));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
