package com.garberex.appcompat.orientationutil;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class COUIOrientationUtil {
    /**
     * Returns 1 (portrait) when width does not exceed height or an activity is in multi-window
     * mode, otherwise 2. Uses the real display size.
     */
    public static int getScreenOrientation(Context context) {
        Point point = new Point();
        ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getRealSize(point);
        boolean inMultiWindow = context instanceof Activity ? ((Activity) context).isInMultiWindowMode() : false;
        return (point.x <= point.y || inMultiWindow) ? 1 : 2;
    }
}
