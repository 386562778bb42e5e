/*
 * Plain stand-in for GLGraphics' GLModel: it takes vertices and normals and keeps nothing, as
 * nothing is drawn.
 */
package codeanticode.glgraphics;

import processing.core.PApplet;

public class GLModel {
    public GLModel(PApplet parent, int numVertices, int mode, int usage) {
    }

    public void beginUpdateVertices() {
    }

    public void updateVertex(int index, float x, float y, float z) {
    }

    public void endUpdateVertices() {
    }

    public void initNormals() {
    }

    public void beginUpdateNormals() {
    }

    public void updateNormal(int index, float x, float y, float z) {
    }

    public void endUpdateNormals() {
    }

    public void setShininess(float shininess) {
    }

    public void setReflection(float reflection) {
    }
}
