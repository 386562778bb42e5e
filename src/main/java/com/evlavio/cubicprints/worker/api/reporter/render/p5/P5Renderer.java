/*
 * Processing applet that loads a 3D model, renders twelve views of it above a reflecting floor and
 * saves each view as an image file. setup() parses seven command-line arguments, creates the
 * GLGraphics surface and picks an on-screen or offscreen renderer. draw() then works as a state
 * machine, doing one step per frame: it loads and subdivides the mesh in one frame, turns it into
 * a centred, scaled GLModel in the next, then renders and saves one shot per frame until it exits.
 * The mesh, glmodel, renderer, STATE and RENDER_SHOT fields carry the work from frame to frame. An
 * unknown rendering mode or an unloadable mesh ends the process with exit code 10, and a finished
 * run ends it with exit code 0.
 */
package com.evlavio.cubicprints.worker.api.reporter.render.p5;

import codeanticode.glgraphics.GLGraphics;
import codeanticode.glgraphics.GLGraphicsOffScreen;
import codeanticode.glgraphics.GLModel;

import com.evlavio.cubicprints.worker.render.util.MeshLoader;

import java.io.File;
import java.util.ArrayList;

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

/**
 * Command line application used in {@link P5RenderService}.
 * Produce rendered images of rotating 3D object loaded from a model file.
 */
@SuppressWarnings("unused")
public class P5Renderer extends PApplet {
    private static final Logger LOG = LoggerFactory.getLogger(P5Renderer.class);

    /**
     * Half the side of the square floor; the model is also scaled so its largest extent is d /
     * 1.7, e.g. 400 / 1.7 ≈ 235.3.
     */
    private float d = 400;
    private PGraphicsOpenGL renderer;
    private GLModel glmodel;

    private TriangleMesh mesh;

    /**
     * Current step of draw(); it only moves forward through the constants below.
     */
    private int STATE;
    private static final int LOAD_MESH_STATE = 1;
    private static final int SUBDIVIDE_STATE = 2;
    private static final int PRERENDER_STATE = 3;
    private static final int RENDER_STATE = 4;
    private static final int EXIT_STATE = 1000;
    /**
     * Index of the next shot; it picks both the Y rotation and the image file name, and
     * renderAngle increments it after saving.
     */
    private static int RENDER_SHOT = 0;

    private int width;
    private int height;
    private String modelpath;
    private Integer minNumFaces;
    private String imageDir;
    private String stem;
    private String imgFormat;

    private static final String ON_MODE = "screen";
    private static final String OFF_MODE = "offscreen";

    /**
     * Command line arguments:
     * 0 - modelpath
     * 1 - size
     * 2 - rendering mode
     * 3 - minimal number of faces
     * 4 - rendered images output dir
     * 5 - rendered images name stem
     * 6 - rendered images format
     * <br>
     * E.g.: modelpath {@code 1260,1260} {@code screen} {@code 5000} {@code /img_dir} {@code stem_prefix} {@code format}
     */
    @Override
    public void setup() {
        //parse args
        this.modelpath = args[0];
        // The size argument is "width,height", e.g. "1260,1260" gives 1260 by 1260; a value
        // without a comma makes dims[1] throw.
        String[] dims = args[1].split(",");
        this.width = Integer.parseInt(dims[0]);
        this.height = Integer.parseInt(dims[1]);
        String renderingMode = args[2];
        this.minNumFaces = Integer.parseInt(args[3]);
        this.imageDir = args[4];
        this.stem = args[5];
        this.imgFormat = args[6];

        //init renderer
        size(width, height, "codeanticode.glgraphics.GLGraphics");
        LOG.info("Rendering mode: {}", renderingMode);
        switch (renderingMode) {
            case OFF_MODE:
                this.renderer = new GLGraphicsOffScreen(this, this.width, this.height, true, 8);
                break;
            case ON_MODE:
                // On-screen mode draws straight into the applet's main graphics, which size()
                // above created as GLGraphics.
                this.renderer = (GLGraphics) g;
                break;
            default:
                LOG.error("Unsupported rendering mode: {}", renderingMode);
                System.exit(10);
                break;
        }
        //init app
        this.STATE = LOAD_MESH_STATE;
    }

    @Override
    public void draw() {
        background(0);
        switch (STATE) {
            case LOAD_MESH_STATE:
                // A null result means the model could not be loaded, and the process then ends
                // with exit code 10.
                this.mesh = MeshLoader.getMeshFromFile(new File(this.modelpath).getAbsolutePath());
                if (null == this.mesh) {
                    LOG.error("Unable to load mesh from file {}", new File(this.modelpath).getName());
                    System.exit(10);
                } else {
                    this.STATE = SUBDIVIDE_STATE;
                }
                // falls through: the loaded mesh is subdivided in the same frame
            case SUBDIVIDE_STATE:
                this.subdivide();
                this.STATE = PRERENDER_STATE;
                break;
            case PRERENDER_STATE:
                this.prerender();
                this.STATE = RENDER_STATE;
                break;
            case RENDER_STATE:
                // Shot j turns the model about Y by PI + j * PI / 6, so the twelve shots step 30
                // degrees through one full turn; the X tilt is the same for every shot.
                this.renderAngle(3.0543263f, PI + RENDER_SHOT * PI / 6);
                // This test runs after renderAngle has incremented the counter, so the shot just
                // saved was shot 11 when it reads 12. That yields images 0 to 11, the twelve names
                // the calling service builds.
                if (RENDER_SHOT == 12) {
                    this.STATE = EXIT_STATE;
                }
                return;
            case EXIT_STATE:
                // Reached in the frame after the last shot, so every image has been saved before
                // the process ends with code 0.
                System.exit(0);
                break;
        }
    }

    /**
     * Starts from the winged-edge form of the mesh. Each pass splits every edge with midpoint
     * subdivision and stops once the face count reaches minNumFaces. The edges are copied into a
     * list first because splitEdge changes the edge map during the loop. If the mesh already has
     * enough faces, nothing is split, but mesh still becomes the winged-edge form.
     */
    private void subdivide() {
        WETriangleMesh weMesh = mesh.toWEMesh();
        MidpointSubdivision subdivision = new MidpointSubdivision();
        while (weMesh.getNumFaces() < minNumFaces) {
            LOG.info("Subdividing mesh: {}", weMesh.getNumFaces());
            for (WingedEdge e : new ArrayList<>(weMesh.edges.values())) {
                weMesh.splitEdge(e, subdivision);
            }
        }
        mesh = weMesh;
    }

    private void renderAngle(float aX, float aY) {
        background(255);
        if (renderer instanceof GLGraphicsOffScreen) {
            renderer.beginDraw();
        }
        renderer.pushMatrix();
        // Puts the origin at the horizontal centre, 70% of the way down and forward by width / 8
        // in integer pixels, e.g. (630, 882, 157) for 1260 by 1260.
        renderer.translate(renderer.width / 2, 7 * renderer.height / 10, renderer.width / 8);
        renderer.rotateX(aX);
        renderer.rotateY(aY);
        renderer.scale(-1, 1, 1);

        // A fourth component of 0 makes each OpenGL light directional, so only its direction
        // counts.
        float[] lightZeroPosition = {-1000, 1000, -1000, 0};
        float[] lightOnePosition = {1000, 1200, 1000, 0};
        float[] lightTwoPosition = {1000, 800, -1000, 0};
        float[] lightThreePosition = {-1000, 1000, 1000, 0};
        renderer.beginGL();
        // The stencil buffer is cleared too, so each shot builds a fresh floor mask.
        renderer.gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);

        //Setup lights
        renderer.gl.glEnable(GL.GL_LIGHTING);
        renderer.gl.glEnable(GL.GL_LIGHT0);
        renderer.gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, lightZeroPosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT0, GL.GL_DIFFUSE, new float[]{0.027f, 0.325f, 0.408f, 1.0f}, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT0, GL.GL_AMBIENT, new float[]{0f, 0f, 0f, 0.5f}, 0);
        renderer.gl.glEnable(GL.GL_LIGHT1);
        renderer.gl.glLightfv(GL.GL_LIGHT1, GL.GL_POSITION, lightOnePosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT1, GL.GL_DIFFUSE, new float[]{0.067f, 0.522f, 0.647f, 1.0f}, 0);
        renderer.gl.glEnable(GL.GL_LIGHT2);
        renderer.gl.glLightfv(GL.GL_LIGHT2, GL.GL_POSITION, lightTwoPosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT2, GL.GL_DIFFUSE, new float[]{0.027f, 0.325f, 0.408f, 1.0f}, 0);
        renderer.gl.glEnable(GL.GL_LIGHT3);
        renderer.gl.glLightfv(GL.GL_LIGHT3, GL.GL_POSITION, lightThreePosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT3, GL.GL_AMBIENT, new float[]{0.01f, 0.01f, 0.03f, 10}, 0);
        renderer.gl.glEnable(GL.GL_COLOR_MATERIAL);
        renderer.gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, new float[]{1.0f, 1.0f, 1.0f, 1.0f}, 0);

        // mark the floor in the stencil buffer without drawing it
        renderer.gl.glDisable(GL.GL_DEPTH_TEST);
        renderer.gl.glColorMask(false, false, false, false);
        renderer.gl.glEnable(GL.GL_STENCIL_TEST);
        renderer.gl.glStencilOp(GL.GL_REPLACE, GL.GL_REPLACE, GL.GL_REPLACE);
        // With GL_ALWAYS and GL_REPLACE, every pixel the floor covers gets stencil value 1, while
        // the colour mask keeps the floor invisible.
        renderer.gl.glStencilFunc(GL.GL_ALWAYS, 1, ~0);
        drawFloor();

        // draw the mirrored model only where the floor is
        renderer.gl.glColorMask(true, true, true, true);
        renderer.gl.glEnable(GL.GL_DEPTH_TEST);
        // Only pixels marked 1 pass from here on, so the reflection is clipped to the floor area.
        renderer.gl.glStencilFunc(GL.GL_EQUAL, 1, ~0);
        renderer.gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
        renderer.gl.glPushMatrix();
        // Flipping Y mirrors the model below the floor plane at y = 0. The light positions are
        // sent again under the flip because OpenGL transforms them by the modelview matrix in
        // effect when glLightfv runs.
        renderer.gl.glScalef(1, -1, 1);
        renderer.gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, lightZeroPosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT1, GL.GL_POSITION, lightOnePosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT2, GL.GL_POSITION, lightTwoPosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT3, GL.GL_POSITION, lightThreePosition, 0);
        // Mirroring reverses triangle winding, so front faces are culled for the reflection.
        // Culling goes back to the back faces afterwards.
        renderer.gl.glCullFace(GL.GL_FRONT);
        this.drawModel();
        renderer.gl.glCullFace(GL.GL_BACK);
        renderer.gl.glPopMatrix();
        // Sent again after the pop so the upright model is lit by unmirrored lights.
        renderer.gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, lightZeroPosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT1, GL.GL_POSITION, lightOnePosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT2, GL.GL_POSITION, lightTwoPosition, 0);
        renderer.gl.glLightfv(GL.GL_LIGHT3, GL.GL_POSITION, lightThreePosition, 0);
        renderer.gl.glDisable(GL.GL_STENCIL_TEST);
        // blend the floor over the reflection
        renderer.gl.glEnable(GL.GL_BLEND);
        renderer.gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        // With SRC_ALPHA blending, this alpha sets how much floor grey covers the reflection: 0.2
        // offscreen and 0.9 on screen.
        if (renderer instanceof GLGraphicsOffScreen) {
            renderer.gl.glColor4f(0.9f, 0.9f, 0.9f, 0.2f);
        } else {
            renderer.gl.glColor4f(0.9f, 0.9f, 0.9f, 0.9f);
        }
        drawFloor();
        renderer.gl.glDisable(GL.GL_BLEND);
        // The upright model is drawn last with blending off, so it stays opaque over the floor.
        this.drawModel();
        renderer.endGL();
        renderer.popMatrix();
        //save rendered image to file
        File img = new File(this.imageDir, String.format(this.imgFormat, this.stem, RENDER_SHOT));
        String fname = img.getAbsolutePath();
        // The offscreen path ends drawing, copies the texture into an ARGB image and saves it,
        // then shows the texture in the window. The on-screen path saves the window itself.
        if (renderer instanceof GLGraphicsOffScreen) {
            renderer.endDraw();
            PImage snap = createImage(width, height, ARGB);
            ((GLGraphicsOffScreen) renderer).getTexture().getImage(snap);
            snap.save(fname);
            image(((GLGraphicsOffScreen) renderer).getTexture(), 0, 0, width, height);
        } else {
            save(fname);
        }
        RENDER_SHOT++;
    }

    private void drawModel() {
        renderer.gl.glShadeModel(GL.GL_SMOOTH);
        if (renderer instanceof GLGraphics) {
            ((GLGraphics) renderer).model(glmodel);
        } else if (renderer instanceof GLGraphicsOffScreen) {
            ((GLGraphicsOffScreen) renderer).model(glmodel);
        }
    }

    /**
     * Draws a square of side 2d in the plane y = 0. Lighting is off meanwhile, so the current
     * glColor alone sets the floor colour, and lighting is switched back on afterwards.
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
     * Rotates every vertex by -HALF_PI about X, using only the 3 by 3 part of the matrix. It then
     * centres, scales and flat-shades the mesh and copies it into a GLModel. It must run after
     * subdivide and before the first renderAngle, which draws glmodel.
     */
    private void prerender() {
        //rotate to paralel to z axes
        Matrix4x4 m = new Matrix4x4();
        m = m.getRotatedX(-HALF_PI);
        for (Vertex v : this.mesh.getVertices()) {
            float[] x = v.toArray();
            v.x = (float) (m.matrix[0][0] * x[0] + m.matrix[0][1] * x[1] + m.matrix[0][2] * x[2]);
            v.y = (float) (m.matrix[1][0] * x[0] + m.matrix[1][1] * x[1] + m.matrix[1][2] * x[2]);
            v.z = (float) (m.matrix[2][0] * x[0] + m.matrix[2][1] * x[1] + m.matrix[2][2] * x[2]);
        }
        this.mesh = this.mesh.computeVertexNormals();
        //transform to center of scene, scale and recompute normals
        Vec3D
                bmax = new Vec3D(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY),
                bmin = new Vec3D(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        for (Vertex v : this.mesh.getVertices()) {
            if (v.x() > bmax.x) {
                bmax.x = v.x();
            }
            if (v.y() > bmax.y) {
                bmax.y = v.y();
            }
            if (v.z() > bmax.z) {
                bmax.z = v.z();
            }
            if (v.x() < bmin.x) {
                bmin.x = v.x();
            }
            if (v.y() < bmin.y) {
                bmin.y = v.y();
            }
            if (v.z() < bmin.z) {
                bmin.z = v.z();
            }
        }
        // Centres x and z on 0 and lifts the lowest point to y = 0, so the model stands on the
        // floor plane.
        Vec3D trans = new Vec3D(
                -(bmax.getComponent(Vec3D.Axis.X) + bmin.getComponent(Vec3D.Axis.X)) / 2,
                -bmin.getComponent(Vec3D.Axis.Y),
                -(bmax.getComponent(Vec3D.Axis.Z) + bmin.getComponent(Vec3D.Axis.Z)) / 2
        );
        for (Vertex v : this.mesh.vertices.values()) {
            v.addSelf(trans);
        }
        float
                xext = bmax.getComponent(Vec3D.Axis.X) - bmin.getComponent(Vec3D.Axis.X),
                yext = bmax.getComponent(Vec3D.Axis.Y) - bmin.getComponent(Vec3D.Axis.Y),
                zext = bmax.getComponent(Vec3D.Axis.Z) - bmin.getComponent(Vec3D.Axis.Z);
        // Makes the largest extent d / 1.7, e.g. a largest extent of 50 gives a factor of 400 /
        // 1.7 / 50 ≈ 4.71.
        this.mesh = this.mesh.scale(this.d / 1.7f / max(xext, max(yext, zext)));
        this.mesh = this.mesh.computeFaceNormals();//enforce flat shading
        //create openGL render
        float[] verts = this.mesh.getMeshAsVertexArray();
        // The vertex array holds 4 floats per vertex, hence the division by 4. Only the first
        // three floats of each group are used below, and the normals array is read with the same
        // stride.
        int numV = verts.length / 4;
        float[] norms = this.mesh.getFaceNormalsAsArray();
        this.glmodel = new GLModel(this, numV, TRIANGLES, 0);
        glmodel.beginUpdateVertices();
        for (int i = 0; i < numV; i++) {
            this.glmodel.updateVertex(i, verts[4 * i], verts[4 * i + 1], verts[4 * i + 2]);
        }
        glmodel.endUpdateVertices();
        glmodel.initNormals();
        glmodel.beginUpdateNormals();
        for (int i = 0; i < numV; i++) {
            this.glmodel.updateNormal(i, norms[4 * i], norms[4 * i + 1], norms[4 * i + 2]);
        }
        glmodel.endUpdateNormals();
        glmodel.setShininess(8);
        glmodel.setReflection(8);
    }

}
