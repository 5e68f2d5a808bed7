/*
 * Reports clicks on a view together with the point where the press began. The caller attaches
 * touchListener and clickListener to the view itself. The touch listener records the ACTION_DOWN
 * coordinates in downPosition, and the click listener later passes them to the listener. With
 * TalkBack on, or before any touch has been recorded, the view's center is reported instead.
 */
package com.garberex.appcompat.poplist;

import android.view.MotionEvent;
import android.view.View;

import com.garberex.appcompat.touchsearchview.COUIAccessibilityUtil;

public class PreciseClickHelper {

    public View view;
    public OnPreciseClickListener listener;
    public Float[] downPosition = new Float[2];

    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View view, MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downPosition[0] = ev.getX();
                    downPosition[1] = ev.getY();
                    break;
            }
            // Returning false leaves the event unconsumed, so normal press and click handling
            // still runs.
            return false;
        }
    };

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if(COUIAccessibilityUtil.isTalkbackEnabled(view.getContext())
                    || downPosition.length <=0 || downPosition[0] == null) {
                listener.onPreciseClick(view, view.getWidth()/2, view.getHeight()/2);
            } else {
                int downX = downPosition[0].intValue();
                int downY = downPosition[1].intValue();
                listener.onPreciseClick(view, downX, downY);
            }
        }
    };

    public interface OnPreciseClickListener {

        void onPreciseClick(View clickedView, int pressX, int pressY);
    }

    public PreciseClickHelper(View view, OnPreciseClickListener listener) {
        this.view = view;
        this.listener = listener;
    }

}
