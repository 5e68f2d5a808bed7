/*
 * Sets an AbsListView's touch mode to 0 by reflectively calling a static setTouchMode(AbsListView,
 * int) on a helper class. It uses com.oplus.inner.widget.AbsListViewWrapper when that class loads,
 * and otherwise a class name built from COUICompatUtil's tables. Any reflection failure is only
 * logged at debug level.
 */
package com.garberex.appcompat.list;

import android.util.Log;
import android.widget.AbsListView;

import com.garberex.appcompat.version.COUICompatUtil;

import java.util.Objects;

public class AbsListViewNative {
    public static void setTouchModeCompat(AbsListView absListView) {
        boolean wrapperFound;
        String className;
        try {
            Class.forName("com.oplus.inner.widget.AbsListViewWrapper");
            wrapperFound = true;
        } catch (Exception e) {
            wrapperFound = false;
        }
        if (wrapperFound) {
            className = "com.oplus.inner.widget.AbsListViewWrapper";
        } else {
            // Throws NullPointerException if COUICompatUtil.getInstance() returns null; the
            // instance is not used further.
            Objects.requireNonNull(COUICompatUtil.getInstance());
            // Assemble the fallback class name from the character table
            char[] chars = new char[41];
            // Each of the 41 characters is the ALPHABET entry at the position INDICES gives.
            for (int index = 0; index < 41; index++) {
                int charIndex = COUICompatUtil.INDICES[index];
                chars[index] = COUICompatUtil.ALPHABET[charIndex];
            }
            className = String.valueOf(chars);
        }
        try {
            // The receiver is null because the method is static; the second argument is the touch
            // mode value 0.
            Class.forName(className).getDeclaredMethod("setTouchMode", AbsListView.class, Integer.TYPE).invoke(null, absListView, 0);
        } catch (Exception e) {
            Log.d("AbsListViewNative", e.toString());
        }
    }
}
