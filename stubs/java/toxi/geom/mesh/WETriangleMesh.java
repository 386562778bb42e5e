/*
 * Stand-in for toxiclibs' WETriangleMesh: a triangle mesh that also keeps its edges, with the
 * members this project calls, written from its callers.
 */
package toxi.geom.mesh;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import toxi.geom.mesh.subdiv.MidpointSubdivision;

public class WETriangleMesh extends TriangleMesh {
    /** Edges keyed by their two vertex ids, the lower first. */
    public Map<List<Integer>, WingedEdge> edges = new LinkedHashMap<>();

    private static List<Integer> key(Vertex p, Vertex q) {
        return p.id < q.id ? List.of(p.id, q.id) : List.of(q.id, p.id);
    }

    @Override
    protected void addFace(Face f) {
        super.addFace(f);
        Vertex[] v = f.getVertices();
        for (int i = 0; i < 3; i++) {
            Vertex p = v[i], q = v[(i + 1) % 3];
            edges.computeIfAbsent(key(p, q), k -> new WingedEdge(p, q)).faces.add(f);
        }
    }

    private void removeFace(Face f) {
        faces.remove(f);
        Vertex[] v = f.getVertices();
        for (int i = 0; i < 3; i++) {
            edges.get(key(v[i], v[(i + 1) % 3])).faces.remove(f);
        }
    }

    /** Splits the edge at the subdivision's point; each face on it becomes two, in its winding. */
    public void splitEdge(WingedEdge e, MidpointSubdivision subdiv) {
        if (e.faces.isEmpty()) return;
        Vertex mid = addVertex(subdiv.computeSplitPoints(e).get(0));
        for (Face f : new ArrayList<>(e.faces)) {
            removeFace(f);
            Vertex[] v = f.getVertices();
            for (int i = 0; i < 3; i++) {
                Vertex p = v[i], q = v[(i + 1) % 3], r = v[(i + 2) % 3];
                if ((p == e.a && q == e.b) || (p == e.b && q == e.a)) {
                    addFace(new Face(p, mid, r));
                    addFace(new Face(mid, q, r));
                    break;
                }
            }
        }
        edges.remove(key(e.a, e.b));
    }
}
