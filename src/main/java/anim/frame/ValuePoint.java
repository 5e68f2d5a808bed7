/*
 * A mutable x/y pair, which applyValue writes to a View's translation.
 */
package anim.frame;

public final class ValuePoint {
    public float x;
    public float y;
}
