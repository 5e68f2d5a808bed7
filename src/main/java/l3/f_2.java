package l3;

import android.graphics.PointF;

/** Shared scratch point of the animation library's math helpers. */
public final class f_2 {
    public static final PointF a = new PointF();
}
