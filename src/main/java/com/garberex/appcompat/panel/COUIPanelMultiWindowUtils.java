/*
 * Static helpers that read the display height, the status bar height and the activity's
 * multi-window state.
 */
package com.garberex.appcompat.panel;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

public class COUIPanelMultiWindowUtils {
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The system's status_bar_height dimen, or 0 when it has none. */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when no such resource exists, and the check turns that into a
        // height of 0.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        // A null activity counts as not in multi-window mode.
        return activity != null && activity.isInMultiWindowMode();
    }
}
