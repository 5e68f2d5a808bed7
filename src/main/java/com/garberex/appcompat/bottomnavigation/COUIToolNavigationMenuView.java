/*
 * Tool navigation menu view that lays its items out in equal-width cells at a fixed height,
 * itemHeight. edgePadding is applied as the start and end margins. onConfigurationChanged and
 * setItemLayoutType choose edgePadding from two dimension resources according to the item layout
 * type. onMeasure reapplies the margins before measuring the children.
 */
package com.garberex.appcompat.bottomnavigation;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.oplus.nas.R;

public class COUIToolNavigationMenuView extends COUINavigationMenuView {
    /**
     * Set only through setItemHeight; it is the exact height of every child and of this view.
     */
    public int itemHeight;
    /**
     * Margin in pixels for both sides; it stays 0 until a configuration change or a non-zero
     * layout type sets it.
     */
    public int edgePadding;

    public COUIToolNavigationMenuView(Context context) {
        super(context);
    }

    public COUIToolNavigationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Layout type 0 selects the edge item padding; any other type selects the default padding.
        if (getItemLayoutType() == 0) {
            edgePadding = getResources().getDimensionPixelSize(R.dimen.coui_tool_navigation_edge_item_padding);
        } else {
            edgePadding = getResources().getDimensionPixelSize(R.dimen.coui_tool_navigation_edge_item_default_padding);
        }
        // The layout params must be MarginLayoutParams, or this cast throws.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        marginLayoutParams.setMarginStart(edgePadding);
        marginLayoutParams.setMarginEnd(edgePadding);
        setLayoutParams(marginLayoutParams);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        marginLayoutParams.setMarginStart(edgePadding);
        marginLayoutParams.setMarginEnd(edgePadding);
        setLayoutParams(marginLayoutParams);
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        int childCount = getChildCount();
        // The height is forced to itemHeight.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(this.itemHeight, View.MeasureSpec.EXACTLY);
        // Example: width 1080 with 4 children gives cells of 270. The 0 guard avoids dividing by
        // zero when there are no children.
        int itemWidth = size / (childCount == 0 ? 1 : childCount);
        if (childCount > 1) {
            int childWidthSpec = View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY);
            for (int i = 0; i < childCount; i++) {
                getChildAt(i).measure(childWidthSpec, heightSpec);
            }
            setMeasuredDimension(View.resolveSizeAndState(size, widthMeasureSpec, 0),
                    View.resolveSizeAndState(this.itemHeight, heightSpec, 0));
            return;
        }
        if (childCount > 0) {
            int halfWidth = size / 2;
            // A single child gets half the width, for example 540 of 1080, while this view still
            // reports the full width.
            getChildAt(0).measure(View.MeasureSpec.makeMeasureSpec(halfWidth, View.MeasureSpec.EXACTLY), heightSpec);
            setMeasuredDimension(View.resolveSizeAndState(size, widthMeasureSpec, 0),
                    View.resolveSizeAndState(this.itemHeight, heightSpec, 0));
            return;
        }
        // With no children the view measures 0 wide but keeps itemHeight.
        setMeasuredDimension(View.resolveSizeAndState(0, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), 0),
                View.resolveSizeAndState(this.itemHeight, heightSpec, 0));
    }

    @Override
    public void setItemHeight(int height) {
        this.itemHeight = height;
    }

    @Override
    public void setItemLayoutType(int type) {
        super.setItemLayoutType(type);
        // Type 0 does not change the padding here; it is updated on the next configuration change.
        if (getItemLayoutType() != 0) {
            this.edgePadding = getResources().getDimensionPixelSize(R.dimen.coui_tool_navigation_edge_item_default_padding);
        }
    }
}
