/*
 * Reads an STL file into a TriangleMesh. The whole file is read at once and parsed as binary when
 * its size matches the face count in the header, and as ASCII text otherwise. Any read or parse
 * failure returns null rather than throwing.
 */
package com.evlavio.cubicprints.worker.render.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import toxi.geom.Vec3D;
import toxi.geom.mesh.TriangleMesh;

/**
 * Reads binary and ASCII STL files into a TriangleMesh.
 */
public class MeshLoader {
    private static final Logger LOG = LoggerFactory.getLogger(MeshLoader.class);

    /**
     * Null when the file is missing or is no readable STL.
     */
    public static TriangleMesh getMeshFromFile(String path) {
        try {
            byte[] data = Files.readAllBytes(Paths.get(path));
            ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // The binary layout needs an 84-byte header plus exactly 50 bytes per face; for
            // example, a count of 2 requires a 184-byte file. Long arithmetic on the unsigned
            // count avoids overflow.
            if (data.length >= 84 && data.length == 84 + 50L * Integer.toUnsignedLong(buf.getInt(80))) {
                return readBinary(buf);
            }
            return readAscii(new String(data, StandardCharsets.US_ASCII));
        } catch (IOException | RuntimeException ex) {
            // The RuntimeException catch also covers malformed ASCII, such as a bad number or a
            // truncated final vertex line.
            LOG.error("Unable to read mesh {}: {}", path, ex.toString());
            return null;
        }
    }

    private static TriangleMesh readBinary(ByteBuffer buf) {
        TriangleMesh mesh = new TriangleMesh();
        int count = buf.getInt(80);
        buf.position(84);
        for (int i = 0; i < count; i++) {
            // Each 50-byte record is a 12-byte normal, three 12-byte corners and a 2-byte
            // attribute field.
            buf.position(buf.position() + 12); // normal
            Vec3D a = new Vec3D(buf.getFloat(), buf.getFloat(), buf.getFloat());
            Vec3D b = new Vec3D(buf.getFloat(), buf.getFloat(), buf.getFloat());
            Vec3D c = new Vec3D(buf.getFloat(), buf.getFloat(), buf.getFloat());
            buf.getShort(); // attribute byte count
            mesh.addFace(a, b, c);
        }
        return mesh;
    }

    private static TriangleMesh readAscii(String text) {
        String[] tokens = text.trim().split("\\s+");
        // Text without a leading "solid" token, including an empty file, is rejected.
        if (!"solid".equals(tokens[0])) {
            return null;
        }
        TriangleMesh mesh = new TriangleMesh();
        Vec3D[] corners = new Vec3D[3];
        int n = 0;
        for (int i = 0; i < tokens.length; i++) {
            if ("vertex".equals(tokens[i])) {
                // Every three "vertex" entries form one face; all other tokens are ignored, and
                // one or two leftover corners at the end are dropped.
                corners[n++] = new Vec3D(Float.parseFloat(tokens[i + 1]), Float.parseFloat(tokens[i + 2]),
                        Float.parseFloat(tokens[i + 3]));
                if (n == 3) {
                    mesh.addFace(corners[0], corners[1], corners[2]);
                    n = 0;
                }
            }
        }
        return mesh.getNumFaces() > 0 ? mesh : null;
    }
}
