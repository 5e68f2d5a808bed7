package com.garberex.appcompat.cardlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.oplus.nas.R;

/** Card-list row whose background follows its place in the group. */
public class COUICardListSelectedItemLayout extends LinearLayout {
    public COUICardListSelectedItemLayout(Context context) {
        this(context, null);
    }

    public COUICardListSelectedItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 1 first, 2 middle, 3 last, 4 single; anything else takes no card background. */
    public void setPositionInGroup(int position) {
        switch (position) {
            case 1: setBackgroundResource(R.drawable.coui_card_list_bg_first); break;
            case 2: setBackgroundResource(R.drawable.coui_card_list_bg_middle); break;
            case 3: setBackgroundResource(R.drawable.coui_card_list_bg_last); break;
            case 4: setBackgroundResource(R.drawable.coui_card_list_bg_single); break;
            default: setBackground(null);
        }
    }
}
