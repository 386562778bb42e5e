/*
 * Stand-in for toxiclibs' Face: a triangle of three vertices in winding order, with its normal.
 */
package toxi.geom.mesh;

import toxi.geom.Vec3D;

public class Face {
    public final Vertex a, b, c;
    public Vec3D normal;

    public Face(Vertex a, Vertex b, Vertex c) {
        this.a = a;
        this.b = b;
        this.c = c;
        computeNormal();
    }

    public void computeNormal() {
        normal = b.sub(a).cross(c.sub(a)).normalize();
    }

    public Vertex[] getVertices() {
        return new Vertex[]{a, b, c};
    }
}
