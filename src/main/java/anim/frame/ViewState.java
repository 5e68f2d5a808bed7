package anim.frame;

import geometry.Vector;

/** What behaviours know of one target, in pixels; physicalPosition is in world units. */
public final class ViewState<T> {
    public final T target;
    public float width;
    public float height;
    public final Vector position = new Vector();
    public final Vector scale = new Vector();
    public final ValuePoint value = new ValuePoint();
    public final Vector physicalPosition = new Vector();
    public final Vector velocity = new Vector();

    public ViewState(T target) {
        this.target = target;
    }
}
