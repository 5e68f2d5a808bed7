package com.garberex.appcompat.touchsearchview;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

public class COUIAccessibilityUtil {
    /** TalkBack counts as on when accessibility and touch exploration both are. */
    public static boolean isTalkbackEnabled(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }
}
