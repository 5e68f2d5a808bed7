// Stands in for the UI library's view helper: layout direction is androidx ViewCompat's; the
// animator map is only held.
package views;

import android.view.View;

import androidx.core.view.ViewCompat;

import java.util.WeakHashMap;

public final class ViewHelper {
    public static final WeakHashMap<View, ViewAnimatorHandle> animatorMap = new WeakHashMap<>();

    public static final class Direction {
        public static int getLayoutDirection(View view) {
            return ViewCompat.getLayoutDirection(view);
        }
    }
}
