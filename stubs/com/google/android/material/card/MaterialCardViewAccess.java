// Reaches MaterialCardView's package-private members (Material library) for ui.card's delegate.
package com.google.android.material.card;

import android.graphics.drawable.Drawable;

public final class MaterialCardViewAccess {
    public static float getCardViewRadius(MaterialCardView card) {
        return card.getCardViewRadius();
    }

    public static void setBackgroundInternal(MaterialCardView card, Drawable drawable) {
        card.setBackgroundInternal(drawable);
    }

    public static void setAncestorContentPadding(MaterialCardView card, int left, int top, int right, int bottom) {
        card.setAncestorContentPadding(left, top, right, bottom);
    }
}
