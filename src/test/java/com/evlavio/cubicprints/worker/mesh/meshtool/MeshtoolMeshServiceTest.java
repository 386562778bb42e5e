/*
 * Drives MeshtoolMeshService against the meshtool script in stubs/, on a two-thread pool, and
 * blocks on each call with join(). Each call yields a MeshResult that carries a status and, on Ok,
 * a value. The tests cover the info figures for closed, flipped and open meshes, an STL to OBJ and
 * back conversion, simplification to a face budget, failure statuses, and the constructor's
 * version check.
 */
package com.evlavio.cubicprints.worker.mesh.meshtool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlavio.cubicprints.worker.TestModels;
import com.evlavio.cubicprints.worker.api.mesh.MeshData;
import com.evlavio.cubicprints.worker.api.mesh.MeshResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Through the meshtool stand-in in stubs/, as the program joins them.
 */
class MeshtoolMeshServiceTest {
    /**
     * A relative File is resolved against the JVM's working directory, so the tests must run from
     * the directory that holds stubs/.
     */
    static final String MESHTOOL = new File("stubs/meshtool").getAbsolutePath();

    @TempDir
    Path dir;

    /**
     * "1.0.0" is the required version; the last test shows the constructor throws when a different
     * one is given.
     */
    private final MeshtoolMeshService service = new MeshtoolMeshService(Executors.newFixedThreadPool(2), MESHTOOL, "1.0.0");

    /**
     * Fails the test unless the status is Ok, then returns the measured data.
     */
    private MeshData info(File model) {
        MeshResult<MeshData> result = service.info(model).join();
        assertEquals(MeshResult.Status.Ok, result.status);
        return result.value;
    }

    @Test
    void infoOfAClosedCube() throws Exception {
        // A cube of side 2 from the origin: volume 2^3 = 8, area 6 * 4 = 24, 8 corners, 12
        // triangles, and 18 edges, which fits V - E + F = 8 - 18 + 12 = 2.
        MeshData data = info(TestModels.binaryStl(dir.resolve("cube.stl").toFile(), TestModels.cube(2)));
        assertEquals(8, data.volume, 1e-5);
        assertEquals(24, data.surfaceArea, 1e-5);
        assertArrayEquals(new double[]{0, 0, 0}, data.bboxmin);
        assertArrayEquals(new double[]{2, 2, 2}, data.bboxmax);
        assertEquals(8, data.vertexCount);
        assertEquals(12, data.faceCount);
        assertEquals(18, data.edgeCount);
        assertEquals(0, data.holesCount);
        assertEquals(1, data.numConnectedComponents);
        assertTrue(data.isFaceManifold && data.isVertexManifold && data.isOriented && data.isOrientable);
    }

    @Test
    void flippedFaceAndOpenBoxAreFlagged() throws Exception {
        // Written as ASCII, unlike the binary cube, so both STL forms go through info.
        MeshData flipped = info(TestModels.asciiStl(dir.resolve("flipped.stl").toFile(), TestModels.flippedCube(2)));
        assertFalse(flipped.isOriented);
        assertTrue(flipped.isOrientable);
        // Expected with 10 faces, two fewer than the cube, and one hole. The volume is still
        // reported for this open mesh, and the expected value is negative.
        MeshData open = info(TestModels.binaryStl(dir.resolve("open.stl").toFile(), TestModels.openBox(2)));
        assertEquals(1, open.holesCount);
        assertEquals(10, open.faceCount);
        assertEquals(-8f / 3, open.volume, 1e-5);
        assertTrue(open.isOriented && open.isFaceManifold);
    }

    @Test
    void convertToObjAndBackKeepsTheFaces() throws Exception {
        File stl = TestModels.asciiStl(dir.resolve("cube.stl").toFile(), TestModels.cube(2));
        // The "out" subdirectory is never created by the test, so the conversion must succeed even
        // though the target's parent does not exist yet.
        MeshResult<File> obj = service.convert(stl, dir.resolve("out/cube.obj").toFile()).join();
        assertEquals(MeshResult.Status.Ok, obj.status);
        // The OBJ file from the first conversion is fed back in, and the round trip must keep 12
        // faces and volume 8.
        MeshResult<File> back = service.convert(obj.value, dir.resolve("out/back.stl").toFile()).join();
        assertEquals(MeshResult.Status.Ok, back.status);
        MeshData data = info(back.value);
        assertEquals(12, data.faceCount);
        assertEquals(8, data.volume, 1e-5);
    }

    @Test
    void simplifyGivesFewerFaces() throws Exception {
        File model = TestModels.binaryStl(dir.resolve("fine.stl").toFile(), TestModels.tessellatedCube(2, 8));
        // 100 is the face budget; the check below accepts any positive count up to it, not an
        // exact number.
        MeshResult<File> result = service.simplify(model, dir.resolve("coarse.stl").toFile(), 100).join();
        assertEquals(MeshResult.Status.Ok, result.status);
        int faces = info(result.value).faceCount;
        assertTrue(faces > 0 && faces <= 100, "faces: " + faces);
    }

    @Test
    void failuresReachTheirStatuses() throws Exception {
        // One status per failure: a missing file, content that cannot be parsed as a model, and a
        // target extension with no known format.
        assertEquals(MeshResult.Status.FileDoesNotExist, service.info(dir.resolve("none.stl").toFile()).join().status);
        File junk = Files.writeString(dir.resolve("junk.stl"), "not a model").toFile();
        assertEquals(MeshResult.Status.InvalidFile, service.info(junk).join().status);
        File cube = TestModels.binaryStl(dir.resolve("cube.stl").toFile(), TestModels.cube(2));
        assertEquals(MeshResult.Status.FormatNotSupported,
                service.convert(cube, dir.resolve("cube.xyz").toFile()).join().status);
    }

    @Test
    void differentRequiredVersionFailsTheConstructor() {
        // "9.9" differs from the "1.0.0" accepted above, and construction alone must throw.
        assertThrows(RuntimeException.class, () -> new MeshtoolMeshService(Executors.newSingleThreadExecutor(), MESHTOOL, "9.9"));
    }
}
