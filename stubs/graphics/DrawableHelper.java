// Stands in for the UI library's drawable helper: tinting is androidx DrawableCompat's.
package graphics;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public final class DrawableHelper {
    public static final class Tinting {
        public static void setTintList(Drawable drawable, ColorStateList tint) {
            DrawableCompat.setTintList(drawable, tint);
        }
    }
}
