package com.garberex.appcompat.orientationutil;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.WindowManager;

public class COUIOrientationUtil {
    /**
     * Returns portrait when width does not exceed height or an activity is in multi-window
     * mode, otherwise landscape. Uses the real display size.
     */
    public static int getScreenOrientation(Context context) {
        Point point = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(point);
        boolean inMultiWindow = context instanceof Activity ? ((Activity) context).isInMultiWindowMode() : false;
        return (point.x <= point.y || inMultiWindow) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }
}
