package com.evlavio.cubicprints.worker;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Small STL models for the tests: a closed unit cube scaled by a size, and its faulty variants.
 */
public final class TestModels {
    private static final float[][] CUBE_VERTICES = {
            {0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}};
    /** Outward-facing, counter-clockwise. */
    private static final int[][] CUBE_FACES = {
            {0, 2, 1}, {0, 3, 2}, {4, 5, 6}, {4, 6, 7}, {0, 1, 5}, {0, 5, 4},
            {1, 2, 6}, {1, 6, 5}, {2, 3, 7}, {2, 7, 6}, {3, 0, 4}, {3, 4, 7}};

    private TestModels() {
    }

    /** Triangles of a closed cube with the given edge length, as 3 corners of 3 floats each. */
    public static List<float[][]> cube(float size) {
        List<float[][]> faces = new ArrayList<>();
        for (int[] f : CUBE_FACES) {
            float[][] t = new float[3][];
            for (int i = 0; i < 3; i++) {
                float[] v = CUBE_VERTICES[f[i]];
                t[i] = new float[]{v[0] * size, v[1] * size, v[2] * size};
            }
            faces.add(t);
        }
        return faces;
    }

    /** A closed cube whose every side is split into n x n squares of two triangles. */
    public static List<float[][]> tessellatedCube(float size, int n) {
        List<float[][]> faces = new ArrayList<>();
        for (int axis = 0; axis < 3; axis++) {
            for (int side = 0; side < 2; side++) {
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < n; j++) {
                        float[] p00 = point(axis, side, i, j, size, n), p10 = point(axis, side, i + 1, j, size, n);
                        float[] p11 = point(axis, side, i + 1, j + 1, size, n), p01 = point(axis, side, i, j + 1, size, n);
                        // (i, j) runs along the next two axes, so the winding faces +axis: swap it for side 0
                        faces.add(side == 1 ? new float[][]{p00, p10, p11} : new float[][]{p00, p11, p10});
                        faces.add(side == 1 ? new float[][]{p00, p11, p01} : new float[][]{p00, p01, p11});
                    }
                }
            }
        }
        return faces;
    }

    private static float[] point(int axis, int side, int i, int j, float size, int n) {
        float[] p = new float[3];
        p[axis] = side * size;
        p[(axis + 1) % 3] = i * size / n;
        p[(axis + 2) % 3] = j * size / n;
        return p;
    }

    /**
     * The cube without its top: an open box, standing at z = 3 * size, where its signed volume
     * (taken about the origin) is negative.
     */
    public static List<float[][]> openBox(float size) {
        List<float[][]> faces = without(cube(size), 2, 3);
        for (float[][] f : faces) {
            for (int i = 0; i < 3; i++) f[i] = new float[]{f[i][0], f[i][1], f[i][2] + 3 * size};
        }
        return faces;
    }

    /** The cube with its first face turned the other way. */
    public static List<float[][]> flippedCube(float size) {
        List<float[][]> faces = cube(size);
        float[][] f = faces.get(0);
        faces.set(0, new float[][]{f[0], f[2], f[1]});
        return faces;
    }

    private static List<float[][]> without(List<float[][]> faces, int... indices) {
        List<float[][]> rest = new ArrayList<>();
        for (int i = 0; i < faces.size(); i++) {
            final int k = i;
            if (Arrays.stream(indices).noneMatch(j -> j == k)) rest.add(faces.get(i));
        }
        return rest;
    }

    public static File binaryStl(File file, List<float[][]> faces) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(84 + 50 * faces.size()).order(ByteOrder.LITTLE_ENDIAN);
        buf.position(80);
        buf.putInt(faces.size());
        for (float[][] f : faces) {
            buf.position(buf.position() + 12);
            for (float[] v : f) buf.putFloat(v[0]).putFloat(v[1]).putFloat(v[2]);
            buf.putShort((short) 0);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), buf.array());
        return file;
    }

    public static File asciiStl(File file, List<float[][]> faces) throws IOException {
        file.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(file, "US-ASCII")) {
            out.println("solid test");
            for (float[][] f : faces) {
                out.println(" facet normal 0 0 0\n  outer loop");
                for (float[] v : f) out.println("   vertex " + v[0] + " " + v[1] + " " + v[2]);
                out.println("  endloop\n endfacet");
            }
            out.println("endsolid test");
        }
        return file;
    }

    /** Runs a main class of this build as its own process, as its users run it; returns its exit value. */
    public static int runJava(String mainClass, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(javaCommand(), "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    public static String javaCommand() {
        return new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
    }
}
