/*
 * Mutable 2-D vector whose set, add, sub and mul change this instance in place and return it. For
 * example, v.set(a).sub(b).mul(0.5f) leaves half of a minus b in v.
 */
package geometry;

/** A 2-D vector of the physics engine, in world units. */
public final class Vector {
    public float x;
    public float y;

    public final Vector set(Vector v) {
        x = v.x;
        y = v.y;
        return this;
    }

    public final void setZero() {
        x = 0.0f;
        y = 0.0f;
    }

    public final Vector add(Vector v) {
        x += v.x;
        y += v.y;
        return this;
    }

    public final Vector sub(Vector v) {
        x -= v.x;
        y -= v.y;
        return this;
    }

    public final Vector mul(float a) {
        x *= a;
        y *= a;
        return this;
    }
}
