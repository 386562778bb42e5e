/*
 * Plain stand-in for JOGL 1's GL (JOGL 2 renamed and changed it): the constants the renderers use,
 * and calls that do nothing.
 */
package javax.media.opengl;

/**
 * JOGL 1 declares GL as an interface with many more members. Here it is a plain stateless class
 * whose method bodies are all empty, so every GL call the renderers make is ignored.
 */
public class GL {
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
    public static final int GL_STENCIL_BUFFER_BIT = 0x400;
    public static final int GL_COLOR_BUFFER_BIT = 0x4000;
    public static final int GL_QUADS = 0x7;
    public static final int GL_EQUAL = 0x202;
    public static final int GL_ALWAYS = 0x207;
    public static final int GL_SRC_ALPHA = 0x302;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 0x303;
    public static final int GL_FRONT = 0x404;
    public static final int GL_BACK = 0x405;
    public static final int GL_FRONT_AND_BACK = 0x408;
    public static final int GL_LIGHTING = 0xB50;
    public static final int GL_COLOR_MATERIAL = 0xB57;
    public static final int GL_DEPTH_TEST = 0xB71;
    public static final int GL_STENCIL_TEST = 0xB90;
    public static final int GL_BLEND = 0xBE2;
    public static final int GL_AMBIENT = 0x1200;
    public static final int GL_DIFFUSE = 0x1201;
    public static final int GL_SPECULAR = 0x1202;
    public static final int GL_POSITION = 0x1203;
    public static final int GL_KEEP = 0x1E00;
    public static final int GL_REPLACE = 0x1E01;
    public static final int GL_SMOOTH = 0x1D01;
    public static final int GL_LIGHT0 = 0x4000;
    public static final int GL_LIGHT1 = 0x4001;
    public static final int GL_LIGHT2 = 0x4002;
    public static final int GL_LIGHT3 = 0x4003;

    public void glClear(int mask) {}
    public void glEnable(int cap) {}
    public void glDisable(int cap) {}
    public void glLightfv(int light, int name, float[] params, int offset) {}
    public void glMaterialfv(int face, int name, float[] params, int offset) {}
    public void glColorMask(boolean r, boolean g, boolean b, boolean a) {}
    public void glStencilOp(int fail, int zfail, int zpass) {}
    public void glStencilFunc(int func, int ref, int mask) {}
    public void glPushMatrix() {}
    public void glPopMatrix() {}
    public void glScalef(float x, float y, float z) {}
    public void glCullFace(int mode) {}
    public void glBlendFunc(int src, int dst) {}
    public void glColor4f(float r, float g, float b, float a) {}
    public void glShadeModel(int mode) {}
    public void glBegin(int mode) {}
    public void glVertex3f(float x, float y, float z) {}
    public void glEnd() {}
}
