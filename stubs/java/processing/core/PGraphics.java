/*
 * Plain stand-in for Processing 1's PGraphics: a surface of a size; the drawing calls do nothing.
 */
package processing.core;

public class PGraphics extends PImage {
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void beginDraw() {
    }

    public void endDraw() {
    }

    public void pushMatrix() {
    }

    public void popMatrix() {
    }

    public void translate(float x, float y, float z) {
    }

    public void rotateX(float angle) {
    }

    public void rotateY(float angle) {
    }

    public void scale(float x, float y, float z) {
    }
}
