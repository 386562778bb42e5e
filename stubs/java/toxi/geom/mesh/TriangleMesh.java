/*
 * Stand-in for toxiclibs' TriangleMesh (no Maven artifact serves toxiclibs): real vertices and faces,
 * with the members this project calls, written from its callers.
 */
package toxi.geom.mesh;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import toxi.geom.Vec3D;

public class TriangleMesh {
    /** Vertices keyed by the position they were added at; a vertex moved later keeps its key. */
    public Map<Vec3D, Vertex> vertices = new LinkedHashMap<>();
    public List<Face> faces = new ArrayList<>();

    public Vertex addVertex(Vec3D v) {
        return vertices.computeIfAbsent(new Vec3D(v), k -> new Vertex(k, vertices.size()));
    }

    public TriangleMesh addFace(Vec3D a, Vec3D b, Vec3D c) {
        addFace(new Face(addVertex(a), addVertex(b), addVertex(c)));
        return this;
    }

    protected void addFace(Face f) {
        faces.add(f);
    }

    public Collection<Vertex> getVertices() {
        return vertices.values();
    }

    public int getNumFaces() {
        return faces.size();
    }

    public TriangleMesh scale(float s) {
        for (Vertex v : vertices.values()) {
            v.x *= s;
            v.y *= s;
            v.z *= s;
        }
        return this;
    }

    public TriangleMesh computeFaceNormals() {
        for (Face f : faces) f.computeNormal();
        return this;
    }

    public TriangleMesh computeVertexNormals() {
        computeFaceNormals();
        for (Vertex v : vertices.values()) v.normal = new Vec3D(0, 0, 0);
        for (Face f : faces) {
            for (Vertex v : f.getVertices()) v.normal.addSelf(f.normal);
        }
        for (Vertex v : vertices.values()) v.normal.normalize();
        return this;
    }

    /** Three vertices a face, each x, y, z and a fourth float left 0. */
    public float[] getMeshAsVertexArray() {
        float[] array = new float[faces.size() * 12];
        int i = 0;
        for (Face f : faces) {
            for (Vertex v : f.getVertices()) {
                array[i] = v.x;
                array[i + 1] = v.y;
                array[i + 2] = v.z;
                i += 4;
            }
        }
        return array;
    }

    /** The face normal once for each of the face's three vertices, at the same 4-float stride. */
    public float[] getFaceNormalsAsArray() {
        float[] array = new float[faces.size() * 12];
        int i = 0;
        for (Face f : faces) {
            for (int k = 0; k < 3; k++) {
                array[i] = f.normal.x;
                array[i + 1] = f.normal.y;
                array[i + 2] = f.normal.z;
                i += 4;
            }
        }
        return array;
    }

    public WETriangleMesh toWEMesh() {
        WETriangleMesh mesh = new WETriangleMesh();
        for (Face f : faces) mesh.addFace(f.a, f.b, f.c);
        return mesh;
    }
}
