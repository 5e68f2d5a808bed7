package androidx.appcompat.widget;

import geometry.Vector;

/** The physics engine's 2×2 matrix, by columns. */
public final class h_2 {
    public Object a_5 = new Vector();
    public Object b = new Vector();
}
