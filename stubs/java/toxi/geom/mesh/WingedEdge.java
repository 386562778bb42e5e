/*
 * Stand-in for toxiclibs' WingedEdge: an edge between two vertices and the faces that share it.
 */
package toxi.geom.mesh;

import java.util.ArrayList;
import java.util.List;

public class WingedEdge {
    public final Vertex a, b;
    public final List<Face> faces = new ArrayList<>();

    public WingedEdge(Vertex a, Vertex b) {
        this.a = a;
        this.b = b;
    }
}
