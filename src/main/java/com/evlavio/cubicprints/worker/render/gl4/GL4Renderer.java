/*
 * Loads a triangle mesh, centres and scales it onto a floor square, and renders it in an OpenGL 4
 * window from twelve camera positions orbiting the model, saving each frame as a PNG. setup must
 * precede start: setup loads the mesh and builds the window and animator, and start creates the
 * future and starts the animator. The animator thread then calls init once and display once per
 * frame; each display advances the angle, draws, reads the pixels back and records the file. After
 * the last angle, display stops the animator and destroys the window, whose dispose frees the GL
 * objects and completes the future with the file list.
 */
package com.evlavio.cubicprints.worker.render.gl4;

import com.jogamp.newt.Display;
import com.jogamp.newt.NewtFactory;
import com.jogamp.newt.Screen;
import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.math.FloatUtil;
import com.jogamp.opengl.util.Animator;
import com.jogamp.opengl.util.GLBuffers;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.evlavio.cubicprints.worker.render.p5.RenderServiceException;
import com.evlavio.cubicprints.worker.render.util.MeshLoader;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import toxi.geom.Vec3D;
import toxi.geom.mesh.TriangleMesh;
import toxi.geom.mesh.Vertex;

public class GL4Renderer implements GLEventListener {
    private static final Logger LOG = LoggerFactory.getLogger(GL4Renderer.class);
    /**
     * Divides the scale so the model's largest weighted extent becomes 1 / 1.7, about 0.59, inside
     * the 1.5-wide floor.
     */
    private static final float MODEL_SIZE_DIVISOR = 1.7f;

    private int width = 640;
    private int height = 480;
    private boolean retina = false;

    private GLWindow glWindow;
    private Animator animator;
    /**
     * Two triangles forming a 1.5 by 1.5 square on the Z = 0 plane, three floats per vertex, which
     * the translated model stands on.
     */
    private float[] floor = new float[]{	// floor vertices
            -0.75f, 0.75f, 0,
            0.75f, 0.75f, 0,
            0.75f, -0.75f, 0,

            0.75f, -0.75f, 0,
            -0.75f, -0.75f, 0,
            -0.75f, 0.75f, 0
    };
    private File modelFile;
    /**
     * Model positions and normals are both read with a stride of four floats, of which the first
     * three are used, so vertices.length / 4 is the vertex count.
     */
    private float[] vertices;
    private float[] normals;
    /**
     * Array 0 is the floor and 1 the model; buffer 0 holds floor positions, 1 model positions and
     * 2 model normals.
     */
    private int[] vertexArraysIDs = new int[2];
    private int[] vertexBufferIDs = new int[3];
    private int programID;
    private int modelMxID, viewMxID, projectionMxID, drawModeID;
    private static final int NUM_RENDER_ANGLES = 12;
    /**
     * Angles already set up; it also numbers each saved file and ends the loop at
     * NUM_RENDER_ANGLES.
     */
    private int count = 0;
    private float[] modelMx = new float[16];
    private float[] viewMx = new float[16];
    private float[] projectionMx = new float[16];
    private static final String PNG = "png";
    private File imageDir;
    private String imageFilenameFormat;
    private List<File> images;
    /**
     * Created by start, so it is null until then; the exception handler and dispose both rely on
     * start having run.
     */
    CompletableFuture<List<File>> future;

    public GL4Renderer(int width, int height, boolean retina, File modelFile, File imageDir, String imageFilenameFormat) {
        this.width = width;
        this.height = height;
        this.retina = retina;
        this.modelFile = modelFile;
        this.imageDir = imageDir;
        this.imageFilenameFormat = imageFilenameFormat;
        this.images = new ArrayList<>();
    }

    public void setup() {
        // The mesh is loaded first, so a file that cannot be read fails before any window is
        // created.
        loadModel();
        setupOpenGL();
    }

    public CompletableFuture<List<File>> start() {
        future = new CompletableFuture<>();
        // The animator only exists after setup; once started it calls init and then display
        // repeatedly on its own thread.
        animator.start();
        return future;
    }

    private void setupOpenGL() {
        LOG.info("Setup OpenGL profile");
        Display display = NewtFactory.createDisplay(null);
        Screen screen = NewtFactory.createScreen(display, 0);

        // Requests an OpenGL 4 profile with 4x multisampling; the sample counts actually granted
        // are logged in init.
        GLProfile glProfile = GLProfile.get(GLProfile.GL4);
        GLCapabilities glCapabilities = new GLCapabilities(glProfile);

        glCapabilities.setSampleBuffers(true);
        glCapabilities.setNumSamples(4);

        LOG.info("Create window");
        glWindow = GLWindow.create(screen, glCapabilities);
        glWindow.setSize(width, height);
        glWindow.setPosition(0, 40);
        glWindow.setUndecorated(false);
        glWindow.setAlwaysOnTop(true);
        glWindow.setFullscreen(false);
        glWindow.setVisible(true);

        LOG.info("Setup animator");
        animator = new Animator(glWindow);
        glWindow.setAnimator(animator);
        glWindow.addGLEventListener(this);
        // Exceptions thrown on the animator thread, including those from saveImage, fail the
        // returned future, and the window is destroyed. The animator calls this handler while it
        // holds its own lock, so it is detached from the window first.
        animator.setUncaughtExceptionHandler((glAnimatorControl, glAutoDrawable, throwable) -> {
            LOG.error("Uncaught animator exception: {}", throwable.getMessage());
            // completeExceptionally returns true only for the first failure, so the window is torn
            // down at most once and a future already completed with images is left as it is.
            if (future.completeExceptionally(throwable)) {
                glWindow.setAnimator(null);
                glWindow.destroy();
            }
        });
    }

    private void loadModel() {
        LOG.info("Load model from file: {}", modelFile.getAbsolutePath());
        TriangleMesh mesh = MeshLoader.getMeshFromFile(modelFile.getAbsolutePath());
        // The RenderServiceException thrown here propagates out of setup, which the service calls
        // inside its async task, so it fails the render's future.
        if (null == mesh) {
            throw new RenderServiceException(String.format("Unable to load file %s", modelFile));
        }

        /*
         * center bounding box in X and Y, move its bottom to Z = 0
         * scale model to fit the scene
         */
        Vec3D bmax = new Vec3D(Float.NEGATIVE_INFINITY,Float.NEGATIVE_INFINITY,Float.NEGATIVE_INFINITY);
        Vec3D bmin = new Vec3D(Float.POSITIVE_INFINITY,Float.POSITIVE_INFINITY,Float.POSITIVE_INFINITY);
        for (Vertex v : mesh.getVertices()) {
            if (v.x() > bmax.x) bmax.x = v.x();
            if (v.y() > bmax.y) bmax.y = v.y();
            if (v.z() > bmax.z) bmax.z = v.z();
            if (v.x() < bmin.x) bmin.x = v.x();
            if (v.y() < bmin.y) bmin.y = v.y();
            if (v.z() < bmin.z) bmin.z = v.z();
        }
        LOG.info("Bounding box: min {}, max {}", bmin, bmax);

        // Example: X from 2 to 6, Y from -1 to 3 and Z from 5 to 9 give a translation of (-4, -1,
        // -5), centring X and Y on the origin and putting the lowest point at Z = 0.
        Vec3D trans = new Vec3D(-(bmax.getComponent(Vec3D.Axis.X) + bmin.getComponent(Vec3D.Axis.X)) / 2f,
                -(bmax.getComponent(Vec3D.Axis.Y) + bmin.getComponent(Vec3D.Axis.Y)) / 2f,
                -bmin.getComponent(Vec3D.Axis.Z));
        LOG.info("Translate model: {}", trans);
        for (Vertex v: mesh.vertices.values()) {
            v.addSelf(trans);
        }

        float xext = bmax.getComponent(Vec3D.Axis.X) - bmin.getComponent(Vec3D.Axis.X);
        float yext = bmax.getComponent(Vec3D.Axis.Y) - bmin.getComponent(Vec3D.Axis.Y);
        float zext = bmax.getComponent(Vec3D.Axis.Z) - bmin.getComponent(Vec3D.Axis.Z);
        // Height counts 1.2 times, so tall models shrink more. Example: extents 4, 4, 4 give
        // max(4, 4, 4.8) = 4.8 and a scale of 1 / 1.7 / 4.8, about 0.123.
        float scale = 1f / MODEL_SIZE_DIVISOR / Math.max(xext, Math.max(yext, 1.2f * zext));
        LOG.info("Scale model: {}", scale);

        mesh = mesh.scale(scale);

        LOG.info("Compute normals");
        mesh = mesh.computeFaceNormals();
        this.vertices = mesh.getMeshAsVertexArray();
        this.normals = mesh.getFaceNormalsAsArray();
    }

    private boolean updateScene() {
        // update animation frame

        LOG.info("Update scene: {}", count);

        // exit condition
        if (count >= NUM_RENDER_ANGLES) {
            return false;
        }

        // The camera steps 30 degrees per frame round a unit circle. Example: count 3 gives ang =
        // 3 * 2π / 12 = π/2, so the eye sits at (0, 1, 0.4) looking at (0, 0, 0.2) with Z up.
        double ang = count * Math.PI * 2f / NUM_RENDER_ANGLES;
        double x = Math.cos(ang);
        double y = Math.sin(ang);

        modelMx = FloatUtil.makeIdentity(modelMx);
        viewMx = FloatUtil.makeLookAt(viewMx, 0,
                new float[]{(float) x, (float) y, 0.4f}, 0, // eye
                new float[]{0, 0, 0.2f}, 0, // center
                new float[]{0, 0, 1}, 0,// up
                new float[16]);
        // Vertical field of view of 0.785 radians, about 45 degrees, a fixed 4:3 aspect, and clip
        // planes at 0.1 and 100.
        projectionMx = FloatUtil.makePerspective(projectionMx, 0,
                true, 0.785f,
                4f / 3f, 0.1f, 100f);

        // Incremented after the matrices are built, so the first frame is saved with number 1 and
        // the twelfth with 12.
        count++;
        return true;
    }

    /**
     * Exports current frame to a PNG file
     */
    private void saveImage(GL gl, File file) {
        int w = width;
        int h = height;
        if (retina) {
            w = 2 * width; // framebuffer has double resolution on retina
            h = 2 * height;
        }
        // Three bytes per pixel; at 640 by 480 that is 921,600 bytes, and four times as much on
        // retina.
        ByteBuffer buffer = ByteBuffer.allocateDirect(3 * w * h);
        // Rows are packed without padding, as the buffer is sized.
        gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);
        // GL_BYTE returns signed values, so a full channel of 1.0 reads as 127; doubling below
        // gives 254, within Color's 0 to 255 range.
        gl.glReadPixels(0, 0, w, h, GL.GL_RGB, GL.GL_BYTE, buffer);

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = img.getGraphics();

        // glReadPixels fills rows from the bottom of the framebuffer up, so row j is painted at h
        // - j - 1 to turn the image upright.
        for (int j = 0; j < h; j++) {
            for (int k = 0; k < w; k++) {
                Color color = new Color(
                        buffer.get() * 2, // red
                        buffer.get() * 2, // green
                        buffer.get() * 2 // blue
                );
                graphics.setColor(color);
                graphics.fillRect(k, h - j - 1, 1, 1);
            }
        }
        if (retina) {
            // The double-resolution capture is shrunk back to the requested size with bicubic
            // interpolation.
            BufferedImage imgScaled = new BufferedImage(width, height, img.getType());
            Graphics2D graphics2D = imgScaled.createGraphics();
            graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics2D.drawImage(img, 0, 0, width, height, 0, 0, img.getWidth(), img.getHeight(), null);
            graphics2D.dispose();
            img = imgScaled;
        }
        // save buffer content as PNG file
        try {
            ImageIO.write(img, PNG, file);
        } catch (Exception ex) {
            throw new RenderServiceException(ex);
        }
    }

    private void checkOpenGLError(GL gl, String message) {
        int error = gl.glGetError();
        // glGetError reports one error flag per call and 0 means none; this check is made only
        // once, after the objects are generated in init.
        if (0 != error) {
            throw new RenderServiceException(String.format("OpenGL error: %s - %d", message, error));
        }
    }

    // ------------------------- GLEventListener ------------------------------------

    @Override
    public void init(GLAutoDrawable glAutoDrawable) {
        LOG.info("Initialize OpenGL objects");
        GL4 gl4 = glAutoDrawable.getGL().getGL4();

        // Depth test with GL_LESS keeps the nearest fragment, against a depth buffer cleared to 1,
        // the far plane.
        gl4.glEnable(GL.GL_DEPTH_TEST);
        gl4.glDepthFunc(GL.GL_LESS);
        // "The query parameter GL_SAMPLE_BUFFERS is set to 1 if multisampling is supported, otherwise it is set to 0."
        // "The query parameter GL_SAMPLES returns one value, the coverage mask size."
        int[] nsbuf = new int[1];
        int[] ssbuf = new int[1];
        gl4.glGetIntegerv(GL4.GL_SAMPLE_BUFFERS, nsbuf, 0);
        gl4.glGetIntegerv(GL4.GL_SAMPLES, ssbuf, 0);
        gl4.glEnable(GL4.GL_MULTISAMPLE);
        LOG.info("Antialiasing: number of sample buffes: {}, number of samples: {}", nsbuf[0], ssbuf[0]);

        gl4.glClearColor(1, 1, 1, 1);
        gl4.glClearDepthf(1);
        gl4.glEnable(GL4.GL_POLYGON_SMOOTH);
        gl4.glDisable(GL4.GL_CULL_FACE);
        // Blending mixes each fragment with what is already drawn, weighted by its alpha.
        gl4.glEnable(GL.GL_BLEND);
        gl4.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

        gl4.glGenVertexArrays(2, vertexArraysIDs, 0);
        gl4.glGenBuffers(3, vertexBufferIDs, 0);

        checkOpenGLError(gl4, "init:glGenBuffers");

        gl4.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBufferIDs[0]);
        FloatBuffer floorBuffer = GLBuffers.newDirectFloatBuffer(floor); // vertex positions
        gl4.glBufferData(GL.GL_ARRAY_BUFFER, floor.length * Float.BYTES, floorBuffer, GL.GL_STATIC_DRAW);

        gl4.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBufferIDs[1]);
        FloatBuffer vertexBuffer = GLBuffers.newDirectFloatBuffer(vertices); // vertex positions
        gl4.glBufferData(GL.GL_ARRAY_BUFFER, vertices.length * Float.BYTES, vertexBuffer, GL.GL_STATIC_DRAW);
        gl4.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBufferIDs[2]);
        FloatBuffer normalBuffer = GLBuffers.newDirectFloatBuffer(normals);
        gl4.glBufferData(GL.GL_ARRAY_BUFFER, normals.length * Float.BYTES, normalBuffer, GL.GL_STATIC_DRAW);

        // Floor
        {
            // The floor's positions are tightly packed, three floats apart, on attribute 0.
            gl4.glBindVertexArray(vertexArraysIDs[0]);
            gl4.glEnableVertexAttribArray(0);
            gl4.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBufferIDs[0]);
            gl4.glVertexAttribPointer(0, 3, GL.GL_FLOAT, false, 3 * Float.BYTES, 0L);
        }
        // Model and model normals
        {
            gl4.glBindVertexArray(vertexArraysIDs[1]);
            gl4.glEnableVertexAttribArray(0); // position
            gl4.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBufferIDs[1]);
            // Positions and normals use the same four-float stride from offset 0, matching the
            // layout of the mesh arrays.
            gl4.glVertexAttribPointer(0, 3, GL.GL_FLOAT, false, 4 * Float.BYTES, 0L);
            gl4.glEnableVertexAttribArray(1); // normals
            gl4.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBufferIDs[2]);
            gl4.glVertexAttribPointer(1, 3, GL.GL_FLOAT, false, 4 * Float.BYTES, 0L);
        }
        gl4.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
        gl4.glBindVertexArray(0);

        // load shaders
        LOG.info("Load shaders");
        ShaderCode vs = ShaderCode.create(gl4, GL4.GL_VERTEX_SHADER, 1, GL4Renderer.class,
                new String[]{"./com/evlavio/cubicprints/worker/render/gl4/shaders/vertex.glsl"}, true);
        ShaderCode fs = ShaderCode.create(gl4, GL4.GL_FRAGMENT_SHADER, 1, GL4Renderer.class,
                new String[]{"./com/evlavio/cubicprints/worker/render/gl4/shaders/fragment.glsl"}, true);
        ShaderProgram program = new ShaderProgram();
        program.add(vs);
        program.add(fs);
        program.init(gl4);

        program.link(gl4, System.out);

        programID = program.program();
        // These names must match the shader sources; a missing uniform yields location -1, and GL
        // ignores uniform calls on -1.
        modelMxID = gl4.glGetUniformLocation(programID, "M");
        viewMxID = gl4.glGetUniformLocation(programID, "V");
        projectionMxID = gl4.glGetUniformLocation(programID, "P");
        drawModeID = gl4.glGetUniformLocation(programID, "MODE");
    }

    /**
     * Nothing is recomputed on resize: the readback size comes from the constructor's width and
     * height, and updateScene rebuilds the projection each frame.
     */
    @Override
    public void reshape(GLAutoDrawable glAutoDrawable, int x, int y, int width, int height) {
    }

    @Override
    public void display(GLAutoDrawable glAutoDrawable) {
        GL4 gl4 = glAutoDrawable.getGL().getGL4();

        // After the twelfth frame the next call lands here; destroying the window makes the
        // toolkit call dispose, which completes the future.
        if (!updateScene()) {
            LOG.info("Exit animation loop");
            boolean result = animator.stop();
            LOG.info("Animator stopped: {}", result );
            glWindow.destroy();
            return;
        }

        gl4.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        gl4.glUseProgram(programID);
        // set model, view and projection matrices
        gl4.glUniformMatrix4fv(modelMxID, 1, false, modelMx, 0);
        gl4.glUniformMatrix4fv(viewMxID, 1, false, viewMx, 0);
        gl4.glUniformMatrix4fv(projectionMxID, 1, false, projectionMx, 0);
        // render model
        gl4.glBindVertexArray(vertexArraysIDs[1]);
        // The same model vertices are drawn twice, with MODE 2 before the floor and MODE 1 after
        // it; the shaders decide what each mode looks like.
        gl4.glUniform1i(drawModeID, 2);
        gl4.glDrawArrays(GL.GL_TRIANGLES, 0, vertices.length / 4);
        // render floor
        gl4.glBindVertexArray(vertexArraysIDs[0]);
        gl4.glUniform1i(drawModeID, 0);
        gl4.glDrawArrays(GL.GL_TRIANGLES, 0, floor.length / 3);
        // render model outline
        gl4.glBindVertexArray(vertexArraysIDs[1]);
        gl4.glUniform1i(drawModeID, 1);
        gl4.glDrawArrays(GL.GL_TRIANGLES, 0, vertices.length / 4);
        // cleanup
        gl4.glBindVertexArray(0);
        gl4.glUseProgram(0);
        gl4.glFinish();

        // With the default format and count 1 this gives snapshot-1.png inside imageDir.
        File file = new File(imageDir, String.format(imageFilenameFormat, count));
        saveImage(gl4, file);
        images.add(file);
    }

    /**
     * Frees the GL objects and completes the future with whatever images were saved, unless an
     * error on the animator thread has failed it already.
     */
    @Override
    public void dispose(GLAutoDrawable glAutoDrawable) {
        LOG.info("Cleanup");
        GL4 gl4 = glAutoDrawable.getGL().getGL4();

        gl4.glDeleteProgram(programID);
        gl4.glDeleteVertexArrays(vertexArraysIDs.length, vertexArraysIDs, 0);
        gl4.glDeleteBuffers(vertexBufferIDs.length, vertexBufferIDs, 0);

        future.complete(images);

        LOG.info("Complete");
    }
}
