package com.garberex.appcompat.grid;

import android.content.Context;

public class COUIPercentUtils {
    /** Grid columns of the window width class: 4 below 600dp, 8 below 840dp, else 12. */
    public static int b(Context context) {
        int dp = context.getResources().getConfiguration().screenWidthDp;
        return dp < 600 ? 4 : dp < 840 ? 8 : 12;
    }

    /** The width that columns of a grid of gridColumns take in a window of width; side is not used. */
    public static float a(int width, int columns, int gridColumns, int side, Context context) {
        return width * (float) columns / gridColumns;
    }
}
