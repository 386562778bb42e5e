/*
 * Stand-in for toxiclibs' Vertex: a mesh point with an id and a normal.
 */
package toxi.geom.mesh;

import toxi.geom.Vec3D;

public class Vertex extends Vec3D {
    public final int id;
    public Vec3D normal = new Vec3D(0, 0, 0);

    public Vertex(Vec3D v, int id) {
        super(v);
        this.id = id;
    }
}
