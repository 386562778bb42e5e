/*
 * Mutable holder for mesh measurements and topology checks, carried in the MeshResult that
 * MeshService's info methods return; unset fields keep Java defaults.
 */
package com.evlavio.cubicprints.worker.api.mesh;

public class MeshData{
	public float volume;
	public float surfaceArea;
	/**
	 * Both bounding-box arrays stay null until assigned.
	 */
	public double[] bboxmin;
	public double[] bboxmax;
	public int vertexCount;
	public int faceCount;
	public int edgeCount;
	
	public boolean isVertexManifold;
	public int nonManifoldVertexCount;
	public boolean isFaceManifold;
	public int nonManifoldEdgeCount;
	public int holesCount ;

	public int duplicatedVerticesCount;
	public int degeneratedFacesCount;
	public int isolatedVerticesCount;
	
	public int numConnectedComponents;
	public boolean isOriented;
	public boolean isOrientable;
}
