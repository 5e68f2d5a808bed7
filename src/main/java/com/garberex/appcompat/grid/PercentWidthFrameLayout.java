/*
 * A FrameLayout that, while percent indent is on, fits its content to a width taken from the
 * window's visible display width. The constructor reads the columns resource, side, mode and
 * width-limit flag from XML attributes and saves the layout's own start and end padding. During
 * each measure, mode 1 forces an exact width from COUIPercentUtils.a, and any other mode centres
 * the children with equal side padding instead. When there are no columns or no visible width, or
 * the parent offers more than the window width, mode 0 puts the saved padding back on the
 * children. setPercentIndentEnabled switches the behaviour and requests a new layout.
 */
package com.garberex.appcompat.grid;

import util.PercentWidthStyleable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.oplus.nas.R;

public class PercentWidthFrameLayout extends FrameLayout {
    public boolean maxWidthLimit;
    public int paddingEndOriginal;
    public int paddingStartOriginal;
    public boolean percentIndentEnabled;
    public int percentMode;
    public int percentResId;
    public int percentSide;

    public PercentWidthFrameLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PercentWidthFrameLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, 0);
        this.percentMode = 0;
        this.percentIndentEnabled = true;
        this.maxWidthLimit = false;
        if (getContext() != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, PercentWidthStyleable.PERCENT_WIDTH_FRAME_LAYOUT);
            // A resource id of 0 means no columns, which sends onMeasure to the fallback branch.
            this.percentResId = typedArray.getResourceId(R.styleable.PercentWidthFrameLayout_percentColumns, 0);
            this.percentSide = typedArray.getInteger(R.styleable.PercentWidthFrameLayout_percentSide, 0);
            this.percentIndentEnabled = typedArray.getBoolean(R.styleable.PercentWidthFrameLayout_percentIndentEnabled, true);
            this.percentMode = typedArray.getInt(R.styleable.PercentWidthFrameLayout_percentMode, 0);
            this.maxWidthLimit = typedArray.getBoolean(R.styleable.PercentWidthFrameLayout_percentWidthLimit, false);
            // These are the layout's own paddings, applied later to each child when the fallback
            // branch runs in mode 0.
            this.paddingStartOriginal = getPaddingStart();
            this.paddingEndOriginal = getPaddingEnd();
            typedArray.recycle();
        }
    }

    @Override // android.widget.FrameLayout, android.view.View
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.percentIndentEnabled) {
            Rect rect = new Rect();
            // The reference width is the window's visible frame, not the size the parent offers.
            getWindowVisibleDisplayFrame(rect);
            int resId = this.percentResId;
            int columns = resId != 0 ? getResources().getInteger(resId) : 0;
            // Example: with 4 columns, a visible width of 1080 and a parent offering 1200, this
            // branch is taken because the parent is wider than the window.
            if (columns <= 0 || rect.width() <= 0 || View.MeasureSpec.getSize(widthMeasureSpec) > rect.width()) {
                if (this.percentMode == 0) {
                    for (int index = 0; index < getChildCount(); index++) {
                        getChildAt(index).setPadding(this.paddingStartOriginal, getChildAt(index).getPaddingTop(), this.paddingEndOriginal, getChildAt(index).getPaddingBottom());
                    }
                }
            } else if (this.percentMode == 1) {
                // The result replaces the incoming spec, so super.onMeasure receives an EXACTLY
                // width of this value.
                int percentWidth = (int) COUIPercentUtils.a(rect.width(), columns, COUIPercentUtils.b(getContext()), this.percentSide, getContext());
                if (this.maxWidthLimit) {
                    int mode = View.MeasureSpec.getMode(widthMeasureSpec);
                    int size = View.MeasureSpec.getSize(widthMeasureSpec);
                    // With maxWidthLimit set, the width never exceeds a bounded parent size.
                    // UNSPECIFIED specs and a size of 0 leave it unchanged.
                    if (size > 0 && (mode == View.MeasureSpec.EXACTLY || mode == View.MeasureSpec.AT_MOST)) {
                        // Example: a result of 900 under an AT_MOST 800 parent spec becomes 800.
                        percentWidth = Math.min(percentWidth, size);
                    }
                }
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(percentWidth, View.MeasureSpec.EXACTLY);
            } else {
                // Example: with a visible width of 1080 and a result of 840, each child gets 120
                // px of start and end padding, and its top and bottom padding stay as they were.
                int sidePadding = (rect.width() - ((int) COUIPercentUtils.a(rect.width(), columns, COUIPercentUtils.b(getContext()), this.percentSide, getContext()))) / 2;
                for (int index = 0; index < getChildCount(); index++) {
                    getChildAt(index).setPadding(sidePadding, getChildAt(index).getPaddingTop(), sidePadding, getChildAt(index).getPaddingBottom());
                }
            }
        }
        // This runs on every path; only mode 1 replaces the width spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setPercentIndentEnabled(boolean enabled) {
        this.percentIndentEnabled = enabled;
        // Padding and width are recomputed only in onMeasure, so a layout pass is needed for the
        // change to take effect.
        requestLayout();
    }
}
