/*
 * Checks MeshLoader.getMeshFromFile: binary and ASCII STL of the same cube must give the same
 * mesh, and a missing file or text that is not a model must give null rather than an exception.
 */
package com.evlavio.cubicprints.worker.render.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evlavio.cubicprints.worker.TestModels;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import toxi.geom.mesh.TriangleMesh;

class MeshLoaderTest {
    @TempDir
    Path dir;

    @Test
    void binaryAndAsciiStlGiveTheSameFaces() throws Exception {
        TriangleMesh binary = MeshLoader.getMeshFromFile(
                TestModels.binaryStl(dir.resolve("b.stl").toFile(), TestModels.cube(2)).getPath());
        TriangleMesh ascii = MeshLoader.getMeshFromFile(
                TestModels.asciiStl(dir.resolve("a.stl").toFile(), TestModels.cube(2)).getPath());
        // Binary STL stores three vertices for each of the 12 triangles, 36 in all; 8 means the
        // shared corners were merged.
        assertEquals(12, binary.getNumFaces());
        assertEquals(8, binary.getVertices().size());
        // Comparing the flattened vertex arrays checks order as well as values.
        assertArrayEquals(binary.getMeshAsVertexArray(), ascii.getMeshAsVertexArray());
    }

    @Test
    void missingOrUnreadableFileGivesNull() throws Exception {
        // Both failure cases expect null, so callers must check the result rather than catch an
        // exception.
        assertNull(MeshLoader.getMeshFromFile(new File(dir.toFile(), "none.stl").getPath()));
        Path junk = Files.writeString(dir.resolve("junk.stl"), "not a model");
        assertNull(MeshLoader.getMeshFromFile(junk.toString()));
    }
}
