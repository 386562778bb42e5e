/*
 * Loads a mesh file, subdivides it to a minimum face count, stands it centred on a floor and
 * renders twelve views around it, saving each as an image. Processing calls setup once to read the
 * positional arguments and pick an on-screen or off-screen GL target. It then calls draw every
 * frame, which steps a state machine: the mesh is loaded and subdivided in the first frame, the GL
 * model is built in the next, and each later frame renders one shot. The static RENDER_SHOT
 * counter picks both the view angle and the output file name.
 */
package com.evlavio.cubicprints.worker.renderer.p5;

import codeanticode.glgraphics.GLGraphics;
import codeanticode.glgraphics.GLGraphicsOffScreen;
import codeanticode.glgraphics.GLModel;

import com.evlavio.cubicprints.worker.render.util.MeshLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.media.opengl.GL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import processing.core.PApplet;
import processing.core.PImage;
import processing.opengl.PGraphicsOpenGL;

import toxi.geom.Matrix4x4;
import toxi.geom.Vec3D;
import toxi.geom.mesh.TriangleMesh;
import toxi.geom.mesh.Vertex;
import toxi.geom.mesh.WETriangleMesh;
import toxi.geom.mesh.WingedEdge;
import toxi.geom.mesh.subdiv.MidpointSubdivision;

public class P5Renderer extends PApplet {
    private static final Logger LOG = LoggerFactory.getLogger(P5Renderer.class);

    // script-wide
    private float d = 400;

    // renderer
    private PGraphicsOpenGL renderer;

    // model
    private GLModel glmodel;
    private TriangleMesh mesh;

    /**
     * Current stage of the draw state machine; setup starts it at LOAD_MESH_STATE and each stage
     * sets the next one.
     */
    private int STATE;
    private static final int LOAD_MESH_STATE = 1;
    private static final int SUBDIVIDE_STATE = 2;
    private static final int PRERENDER_STATE = 3;
    private static final int RENDER_STATE = 4;
    private static final int EXIT_STATE = 1000;

    /**
     * Index of the next shot, 0 to 11; renderAngle increments it after saving, and draw reads it
     * to pick the angle and to stop after the last shot.
     */
    private static int RENDER_SHOT = 0; // not needed in general, introduces side effect

    // arguments
    private int width;
    /**
     * These width and height fields hide PApplet's own; inside this class they hold the parsed
     * argument values.
     */
    private int height;
    private String modelpath;
    /**
     * The subdivide loop keeps splitting until the face count reaches at least this.
     */
    private Integer minNumFaces;
    private String imageDir;
    /**
     * Format pattern that receives the shot index, e.g. "shot%d.png" gives shot0.png through
     * shot11.png.
     */
    private String imgFormat;

    // rendering mode
    private static final String ON_MODE = "screen";
    private static final String OFF_MODE = "offscreen";

    @Override
    public void setup() {
        modelpath = args[0];
        String[] dims = args[1].split(",");
        width = Integer.parseInt(dims[0]);
        height = Integer.parseInt(dims[1]);
        String renderingMode = args[2];
        minNumFaces = Integer.parseInt(args[3]);
        imageDir = args[4];
        imgFormat = args[5];
        // Requesting the GLGraphics renderer here is what lets the on-screen branch cast g to
        // GLGraphics.
        size(width, height, "codeanticode.glgraphics.GLGraphics");
        LOG.info("Rendering mode: {}", renderingMode);

        switch (renderingMode) {
            case OFF_MODE:
                // Off-screen shots are drawn into this separate buffer of the same size, then read
                // back as an image in renderAngle.
                renderer = new GLGraphicsOffScreen(this, width, height, true, 8);
                break;
            case ON_MODE:
                renderer = (GLGraphics) g;
                break;
            default:
                LOG.error("Unsupported rendering mode: {}", renderingMode);
                // An unknown mode ends the process with status 10, the same status as a failed
                // mesh load.
                System.exit(10);
                break;
        }
        STATE = LOAD_MESH_STATE;
    }

    @Override
    public void draw() {
        background(0);
        switch (STATE) {
            case LOAD_MESH_STATE:
                // A null mesh from the loader ends the process with status 10 before any
                // subdivision is tried.
                mesh = MeshLoader.getMeshFromFile(new File(modelpath).getAbsolutePath());
                if (null == mesh) {
                    LOG.error("Unable to load mesh from file {}", new File(modelpath).getName());
                    System.exit(10);
                }
                STATE = SUBDIVIDE_STATE;
                // falls through: subdivision happens in the same frame
            case SUBDIVIDE_STATE:
                subdivide();
                // Building the GL model is left to the next frame, so every stage after the load
                // takes one frame.
                STATE = PRERENDER_STATE;
                break;
            case PRERENDER_STATE:
                prerender();
                STATE = RENDER_STATE;
                break;
            case RENDER_STATE:
                // The Y angle steps by pi/6 per shot: shot 0 is at pi, shot 6 at 2pi and shot 11
                // at 17pi/6, giving twelve views 30 degrees apart.
                renderAngle(3.0543263f, (float) Math.PI + ((float) Math.PI) * ((float) RENDER_SHOT) / 6.0f);
                // After shot 11 is saved the counter becomes 12, so the following frame reaches
                // EXIT_STATE and quits with status 0.
                if (RENDER_SHOT == 12) STATE = EXIT_STATE;
                break;
            case EXIT_STATE:
                System.exit(0);
        }
    }

    /**
     * Works on a winged-edge copy; each pass splits every edge present at the start of the pass at
     * its midpoint, and passes repeat until the face count reaches minNumFaces, so a mesh that is
     * already large enough is only converted.
     */
    private void subdivide() {
        WETriangleMesh weMesh = mesh.toWEMesh();
        MidpointSubdivision subdivision = new MidpointSubdivision();
        while (weMesh.getNumFaces() < minNumFaces) {
            LOG.info("Subdividing mesh: {}", weMesh.getNumFaces());
            // Splitting is done over a snapshot list, so edges created during this pass are not
            // split until the next pass.
            Collection<WingedEdge> edges = new ArrayList<>(weMesh.edges.values());
            for (WingedEdge e : edges) weMesh.splitEdge(e, subdivision);
        }
        mesh = weMesh;
    }

    // rendering a specific angle being elevated by aX and rotated by aY
    private void renderAngle(float aX, float aY) {
        // With the off-screen target, drawing must be enclosed in beginDraw here and the endDraw
        // call before the image is read back.
        background(255);
        if (renderer instanceof GLGraphicsOffScreen) {
            renderer.beginDraw();
        }
        renderer.pushMatrix();
        // Puts the origin at the horizontal centre, 70% down the image and width/8 toward the
        // viewer, e.g. (400, 420, 100) for 800x600.
        renderer.translate(renderer.width / 2, 7 * renderer.height / 10, renderer.width / 8);
        renderer.rotateX(aX);
        renderer.rotateY(aY);
        renderer.scale(-1, 1, 1); // mirror along the x axis

        // A fourth component of 0 makes each OpenGL light directional, so only the direction of
        // these positions matters.
        float lightZeroPosition[] = {-1000, 1000, -1000, 0};
        float lightOnePosition[] = {1000, 1200, 1000, 0};
        float lightTwoPosition[] = {1000, 800, -1000, 0};
        float lightThreePosition[] = {-1000, 1000, 1000, 0};

        renderer.beginGL();
        renderer.gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);

        // setup lights
        renderer.gl.glEnable(GL.GL_LIGHTING);

        renderer.gl.glEnable(GL.GL_LIGHT0);
        renderer.gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, lightZeroPosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT0, GL.GL_DIFFUSE, new float[]{0.027f, 0.325f, 0.408f, 1.0f}, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT0, GL.GL_AMBIENT, new float[]{0.0f, 0.0f, 0.0f, 0.5f}, 0);

        renderer.gl.glEnable(GL.GL_LIGHT1);
        renderer.gl.glLightfv(GL.GL_LIGHT1, GL.GL_POSITION, lightOnePosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT1, GL.GL_DIFFUSE, new float[]{0.067f, 0.522f, 0.647f, 1.0f}, 0);

        renderer.gl.glEnable(GL.GL_LIGHT2);
        renderer.gl.glLightfv(GL.GL_LIGHT2, GL.GL_POSITION, lightTwoPosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT2, GL.GL_DIFFUSE, new float[]{0.027f, 0.325f, 0.408f, 1.0f}, 0);

        renderer.gl.glEnable(GL.GL_LIGHT3);
        renderer.gl.glLightfv(GL.GL_LIGHT3, GL.GL_POSITION, lightThreePosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT3, GL.GL_AMBIENT, new float[]{0.01f, 0.01f, 0.03f, 10.0f}, 0);

        // highlight material properties
        renderer.gl.glEnable(GL.GL_COLOR_MATERIAL);
        renderer.gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, new float[]{1.0f, 1.0f, 1.0f, 1.0f}, 0);

        // draw a floor (covering it with stencil mask)
        renderer.gl.glDisable(GL.GL_DEPTH_TEST);
        // The floor is written into the stencil buffer only, as value 1, with no colour or depth
        // output, marking where the reflection may appear.
        renderer.gl.glColorMask(false, false, false, false);
        renderer.gl.glEnable(GL.GL_STENCIL_TEST);
        renderer.gl.glStencilOp(GL.GL_REPLACE, GL.GL_REPLACE, GL.GL_REPLACE);
        renderer.gl.glStencilFunc(GL.GL_ALWAYS, 1, 0xffffffff);
        drawFloor();

        // draw reflected Product
        // where stencil mask is not 0 draw the rotated model
        renderer.gl.glColorMask(true, true, true, true);
        renderer.gl.glEnable(GL.GL_DEPTH_TEST);
        // Only pixels covered by the floor pass, and the stencil is left unchanged while the
        // mirrored model is drawn.
        renderer.gl.glStencilFunc(GL.GL_EQUAL, 1, 0xffffffff);
        renderer.gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
        renderer.gl.glPushMatrix();
        // Mirroring in y puts the reflection below the floor plane at y = 0, since prerender
        // stands the model on that plane.
        renderer.gl.glScalef(1, -1, 1);
        // flipping the lights to be consistent with flipped model
        renderer.gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, lightZeroPosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT1, GL.GL_POSITION, lightOnePosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT2, GL.GL_POSITION, lightTwoPosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT3, GL.GL_POSITION, lightThreePosition, 0);
        // Mirroring reverses triangle winding, so the culled side is swapped while the reflection
        // is drawn and restored afterwards.
        renderer.gl.glCullFace(GL.GL_FRONT);

        this.drawModel();

        renderer.gl.glCullFace(GL.GL_BACK);
        renderer.gl.glPopMatrix();
        // flipping the lights back
        renderer.gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, lightZeroPosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT1, GL.GL_POSITION, lightOnePosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT2, GL.GL_POSITION, lightTwoPosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT3, GL.GL_POSITION, lightThreePosition, 0);
        renderer.gl.glDisable(GL.GL_STENCIL_TEST);

        // draw real model
        // and the floor on the top
        renderer.gl.glEnable(GL.GL_BLEND);
        // The floor is blended over the reflection; off-screen it is more transparent (alpha 0.2)
        // than on screen (0.9).
        renderer.gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        if (renderer instanceof GLGraphicsOffScreen) {
            renderer.gl.glColor4f(0.9f, 0.9f, 0.9f, 0.2f);
        } else {
            renderer.gl.glColor4f(0.9f, 0.9f, 0.9f, 0.9f);
        }
        drawFloor();
        renderer.gl.glDisable(GL.GL_BLEND);

        // The real model is drawn last with depth testing and no stencil limit.
        drawModel();

        renderer.endGL();
        renderer.popMatrix();

        // save image
        File img = new File(this.imageDir, String.format(this.imgFormat, RENDER_SHOT));
        String fname = img.getAbsolutePath();
        if (renderer instanceof GLGraphicsOffScreen) {
            renderer.endDraw(); // don't forget to call endDraw() when using offscreen rendering
            // The buffer texture is copied into an ARGB image that is saved, then also drawn onto
            // the sketch window.
            PImage snap = createImage(width, height, ARGB);
            ((GLGraphicsOffScreen) renderer).getTexture().getImage(snap);
            snap.save(fname);
            image(((GLGraphicsOffScreen) renderer).getTexture(), 0, 0, width, height);
        } else {
            // On screen the sketch window itself is saved under the same file name.
            save(fname);
        }

        RENDER_SHOT++;
    }

    /**
     * Passes the prebuilt glmodel to whichever of the two GL renderer types is active; any other
     * renderer draws nothing.
     */
    private void drawModel() {
        renderer.gl.glShadeModel(GL.GL_SMOOTH);
        if (renderer instanceof GLGraphics) {
            ((GLGraphics) renderer).model(glmodel);
        } else if (renderer instanceof GLGraphicsOffScreen) {
            ((GLGraphicsOffScreen) renderer).model(glmodel);
        }
    }

    /**
     * Draws a flat square from -d to d in x and z at y = 0 (800 units wide with d = 400) with
     * lighting off, so it takes the current colour unlit.
     */
    private void drawFloor() {
        renderer.gl.glDisable(GL.GL_LIGHTING);
        renderer.gl.glBegin(GL.GL_QUADS);
        renderer.gl.glVertex3f(-d, 0, d);
        renderer.gl.glVertex3f(d, 0, d);
        renderer.gl.glVertex3f(d, 0, -d);
        renderer.gl.glVertex3f(-d, 0, -d);
        renderer.gl.glEnd();

        renderer.gl.glEnable(GL.GL_LIGHTING);
    }

    /**
     * Rotates every vertex by -90 degrees about X, then finds the bounding box, centres the mesh
     * in x and z and lifts it so its lowest y is 0. It then scales so the largest extent becomes
     * d/1.7, about 235 units; e.g. extents 10, 20 and 5 give a factor of 400/1.7/20, about 11.76.
     * Scaling about the origin after translating keeps the base at y = 0 and the centre on the y
     * axis.
     */
    private void prerender() {
        Matrix4x4 m = new Matrix4x4();
        m = m.getRotatedX((float) -PI / 2);
        for (Vertex v : mesh.getVertices()) {
            float[] x = v.toArray();
            v.x = (float) (m.matrix[0][0] * x[0] + m.matrix[0][1] * x[1] + m.matrix[0][2] * x[2]);
            v.y = (float) (m.matrix[1][0] * x[0] + m.matrix[1][1] * x[1] + m.matrix[1][2] * x[2]);
            v.z = (float) (m.matrix[2][0] * x[0] + m.matrix[2][1] * x[1] + m.matrix[2][2] * x[2]);
        }
        // These vertex normals are computed before the move and scale; the face normals used for
        // drawing are computed again at the end.
        mesh = mesh.computeVertexNormals();

        // finding bounding box
        Vec3D bmax = new Vec3D(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        Vec3D bmin = new Vec3D(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        for (Vertex v : mesh.getVertices()) {
            if (v.x() > bmax.x)
                bmax.x = v.x();
            if (v.y() > bmax.y)
                bmax.y = v.y();
            if (v.z() > bmax.z)
                bmax.z = v.z();
            if (v.x() < bmin.x)
                bmin.x = v.x();
            if (v.y() < bmin.y)
                bmin.y = v.y();
            if (v.z() < bmin.z)
                bmin.z = v.z();
        }

        // translate
        Vec3D trans = new Vec3D(
                -(bmax.getComponent(Vec3D.Axis.X) + bmin.getComponent(Vec3D.Axis.X)) / 2,
                -bmin.getComponent(Vec3D.Axis.Y),
                -(bmax.getComponent(Vec3D.Axis.Z) + bmin.getComponent(Vec3D.Axis.Z)) / 2
        );
        // move each vertex directly
        for (Vertex v : mesh.vertices.values())
            v.addSelf(trans);

        // scale
        float xext = bmax.getComponent(Vec3D.Axis.X) - bmin.getComponent(Vec3D.Axis.X);
        float yext = bmax.getComponent(Vec3D.Axis.Y) - bmin.getComponent(Vec3D.Axis.Y);
        float zext = bmax.getComponent(Vec3D.Axis.Z) - bmin.getComponent(Vec3D.Axis.Z);
        mesh = mesh.scale(d / 1.7f / max(xext, max(yext, zext)));

        mesh = mesh.computeFaceNormals();
        float[] verts = mesh.getMeshAsVertexArray();
        // The vertex array holds four floats per vertex, so its length divided by 4 is the number
        // of vertices and only the first three of each are used.
        int numV = verts.length / 4;
        float normals[] = mesh.getFaceNormalsAsArray();

        // static vertex usage
        glmodel = new GLModel(this, numV, TRIANGLES, 0);

        // Beginning update of vertex data.
        glmodel.beginUpdateVertices();

        // Looping through all the vertices.
        for (int i = 0; i < numV; i++) {
            glmodel.updateVertex(i, verts[4 * i + 0], verts[4 * i + 1], verts[4 * i + 2]);
        }

        // Finish vertex update.
        glmodel.endUpdateVertices();

        // Normals are set per vertex.
        glmodel.initNormals();

        // Beginning update of normal data.
        glmodel.beginUpdateNormals();

        // Looping through all normals.
        for (int i = 0; i < numV; i++) {
            // Face normals come in the same four-float stride, one per vertex, so index i matches
            // vertex i.
            glmodel.updateNormal(i, normals[4 * i + 0], normals[4 * i + 1], normals[4 * i + 2]);
        }

        // Finish normal update.
        glmodel.endUpdateNormals();
        glmodel.setShininess(8f);
        glmodel.setReflection(8f);
    }
}
