package com.garberex.appcompat.contextutil;

import android.content.Context;
import android.content.res.TypedArray;

public class COUIContextUtil {
    /**
     * @param context      上下文
     * @param colorID      theme attr id
     * @param defaultColor returned when the attr has no color
     * @return the color the theme resolves for the attr
     */
    public static int getThemeColor(Context context, int colorID, int defaultColor) {
        // A one-element array, so the resolved value sits at index 0.
        int[] attrs = new int[]{colorID};
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs);
        int color = typedArray.getColor(0, defaultColor);
        // Recycle only after getColor; the TypedArray must not be read after it is recycled.
        typedArray.recycle();
        return color;
    }
}
