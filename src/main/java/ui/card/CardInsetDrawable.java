/*
 * Subclasses InsetDrawable so it keeps the four insets given to the constructor while overriding
 * the size and padding queries.
 */
package ui.card;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

// Reports no minimum size and no padding so the card sizes itself
public final class CardInsetDrawable
extends InsetDrawable {
    public CardInsetDrawable(Drawable drawable, int left, int top, int right, int bottom) {
        super(drawable, left, top, right, bottom);
    }

    @Override
    public final int getMinimumHeight() {
        // -1 is below any real size, so a view that takes the larger of its own minimum and its
        // background's minimum ignores this value.
        return -1;
    }

    @Override
    public final int getMinimumWidth() {
        return -1;
    }

    @Override
    public final boolean getPadding(Rect rect) {
        // Returning false and leaving rect untouched means the insets are never reported as view
        // padding.
        return false;
    }
}
