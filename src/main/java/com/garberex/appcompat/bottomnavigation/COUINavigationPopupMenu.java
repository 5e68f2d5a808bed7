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
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Only the release of the menu key is acted on.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        // All other keys return false so they keep propagating.
        return false;
    }

    @Override
    public final void onDismiss() {
    }

    @Override
    public final void onGlobalLayout() {
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
    }

    @Override
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
    }
}
