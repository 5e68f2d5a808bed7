/*
 * Forwards a row's position in its group to the view, and only when the view is a
 * COUICardListSelectedItemLayout; null views and other view types are ignored.
 */
package com.garberex.appcompat.cardlist;

import android.view.View;

public class COUICardListHelper {

    public static void applyPositionInGroup(View child, int position) {
        if (child != null) {
            if (child instanceof COUICardListSelectedItemLayout) {
                ((COUICardListSelectedItemLayout) child).setPositionInGroup(position);
            }
        }
    }
}
