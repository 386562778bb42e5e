/*
 * Plain stand-in for Processing 1's PApplet (no renderer is rebuilt here). main creates the named
 * sketch, hands it the remaining arguments as args, calls setup() and then draw() until the sketch
 * calls System.exit. Drawing does nothing; save writes a blank PNG of the sketch's size.
 */
package processing.core;

import java.util.Arrays;

public class PApplet {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = PI / 2;
    public static final int TRIANGLES = 9;
    public static final int ARGB = 2;

    public String[] args;
    public PGraphics g;
    public int width, height;

    public void setup() {
    }

    public void draw() {
    }

    public void size(int width, int height, String renderer) {
        try {
            g = (PGraphics) Class.forName(renderer).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
        g.setSize(width, height);
        this.width = width;
        this.height = height;
    }

    public void background(int gray) {
    }

    public PImage createImage(int width, int height, int format) {
        return new PImage(width, height);
    }

    public void image(PImage image, float x, float y, float width, float height) {
    }

    public void save(String filename) {
        new PImage(width, height).save(filename);
    }

    public static float max(float a, float b) {
        return Math.max(a, b);
    }

    public static void main(String[] args) {
        PApplet sketch;
        try {
            sketch = (PApplet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
        sketch.args = Arrays.copyOfRange(args, 1, args.length);
        sketch.setup();
        while (true) {
            sketch.draw();
        }
    }
}
