/*
 * Stand-in for toxiclibs' Vec3D (no Maven artifact serves toxiclibs): the members this project calls,
 * written from its callers.
 */
package toxi.geom;

/**
 * Unlike toxiclibs' Vec3D, which implements ReadonlyVec3D and Comparable, this stub implements no
 * interface.
 */
public class Vec3D {
    public enum Axis { X, Y, Z }

    public float x, y, z;

    public Vec3D(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3D(Vec3D v) {
        this(v.x, v.y, v.z);
    }

    public final float x() { return x; }
    public final float y() { return y; }
    public final float z() { return z; }

    public float getComponent(Axis axis) {
        switch (axis) {
            case X: return x;
            case Y: return y;
            default: return z;
        }
    }

    public Vec3D addSelf(Vec3D v) {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }

    public Vec3D add(Vec3D v) { return new Vec3D(x + v.x, y + v.y, z + v.z); }
    public Vec3D sub(Vec3D v) { return new Vec3D(x - v.x, y - v.y, z - v.z); }
    public Vec3D scale(float s) { return new Vec3D(x * s, y * s, z * s); }

    public Vec3D cross(Vec3D v) {
        return new Vec3D(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public Vec3D normalize() {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len > 0) {
            x /= len;
            y /= len;
            z /= len;
        }
        return this;
    }

    public float[] toArray() { return new float[]{x, y, z}; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vec3D)) return false;
        Vec3D v = (Vec3D) o;
        return x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Float.hashCode(x) + Float.hashCode(y)) + Float.hashCode(z);
    }

    @Override
    public String toString() { return "{x:" + x + ", y:" + y + ", z:" + z + "}"; }
}
