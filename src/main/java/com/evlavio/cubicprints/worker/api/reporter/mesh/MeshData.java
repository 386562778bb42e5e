/*
 * Holds a mesh's measurements and topology checks as a plain data object that Jackson reads from
 * or writes to JSON, mapping snake_case keys onto public fields. Nothing here validates or derives
 * a value; each field holds what it was given.
 */
package com.evlavio.cubicprints.worker.api.reporter.mesh;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MeshData {
    public float volume;
    @JsonProperty(value = "surface_area")
    public float surfaceArea;
    /**
     * Bounding-box corners, like volume, bind by their own field names because they have no
     * JsonProperty; nothing enforces the array length.
     */
    public double[] bboxmin;
    public double[] bboxmax;
    @JsonProperty(value = "vertex_count")
    public int vertexCount;
    @JsonProperty(value = "face_count")
    public int faceCount;
    @JsonProperty(value = "edge_count")
    public int edgeCount;
    @JsonProperty(value = "is_vertex_manifold")
    public boolean isVertexManifold;
    @JsonProperty(value = "non_manifold_vertex_count")
    public int nonManifoldVertexCount;
    @JsonProperty(value = "is_face_manifold")
    public boolean isFaceManifold;
    @JsonProperty(value = "non_manifold_edge_count")
    public int nonManifoldEdgeCount;
    @JsonProperty(value = "holes_count")
    public int holesCount;
    /**
     * The JSON key says "vertices" while the field says "Vertex", so renaming either side alone
     * breaks the mapping.
     */
    @JsonProperty(value = "duplicated_vertices_count")
    public int duplicatedVertexCount;
    @JsonProperty(value = "degenerated_faces_count")
    public int degeneratedFacesCount;
    @JsonProperty(value = "isolated_vertices_count")
    public int isolatedVertexCount;
    @JsonProperty(value = "num_connected_components")
    public int numConnectedComponents;
    @JsonProperty(value = "is_oriented")
    public boolean isOriented;
    @JsonProperty(value = "is_orientable")
    public boolean isOrientable;
}
