/*
 * Holds a popup list window built for the given context and optionally anchored to a view. It also
 * keeps the input method manager, a click helper that starts as null and a selectable flag that
 * starts as true.
 */
package com.garberex.appcompat.poplist;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class COUIClickSelectMenu {
    public final COUIPopupListWindow popupListWindow;
    public PreciseClickHelper clickHelper;
    public boolean selectable;
    public InputMethodManager inputMethodManager;

    public COUIClickSelectMenu(Context context, View anchor) {
        this.clickHelper = null;
        this.selectable = true;
        this.popupListWindow = new COUIPopupListWindow(context);
        if (anchor != null) {
            this.popupListWindow.anchorView = anchor;
        }
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
