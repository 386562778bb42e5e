/*
 * Stand-in for toxiclibs' MidpointSubdivision: an edge is split at its middle.
 */
package toxi.geom.mesh.subdiv;

import java.util.List;

import toxi.geom.Vec3D;
import toxi.geom.mesh.WingedEdge;

public class MidpointSubdivision {
    public List<Vec3D> computeSplitPoints(WingedEdge edge) {
        return List.of(edge.a.add(edge.b).scale(0.5f));
    }
}
