/*
 * Accessibility delegate that fills in a view's node info as usual, then replaces its class name
 * with an empty string.
 */
package com.garberex.appcompat.poplist;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class ClassNameClearingDelegate extends View.AccessibilityDelegate {
    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(view, info);
        info.setClassName("");
    }
}
