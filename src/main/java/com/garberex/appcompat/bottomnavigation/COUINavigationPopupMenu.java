/*
 * Listener hub for a popup menu. Only key handling has behavior; dismiss, item click, global
 * layout and layout change callbacks do nothing.
 */
package com.garberex.appcompat.bottomnavigation;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.PopupWindow;

public class COUINavigationPopupMenu implements PopupWindow.OnDismissListener,
        AdapterView.OnItemClickListener, View.OnKeyListener,
        ViewTreeObserver.OnGlobalLayoutListener, View.OnLayoutChangeListener {
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Consumes the MENU key release by returning true. The MENU key press and every other key
        // return false, so they pass through.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return false;
    }

    @Override
    public final void onDismiss() {
    }

    @Override
    public final void onGlobalLayout() {
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }
}
