/*
 * A popup window that shows a DefaultAdapter's items next to an anchor view and closes when the
 * anchor's root view changes bounds. showAnchored binds the adapter and click listener and records
 * the anchor, display frame and root rectangles in screen coordinates. It then calls updateSize,
 * which measures every item and fits the window into the available height, and finally either
 * drops the window down from the anchor or places it at an explicit position. The root layout
 * listener is re-registered on each show and removed in dismiss. The content view is cleared
 * before each dismissal.
 */
package com.garberex.appcompat.poplist;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.garberex.appcompat.panel.COUIPanelMultiWindowUtils;
import com.oplus.nas.R;

import java.util.ArrayList;

public class COUIPopupListWindow extends COUIPopupWindow implements View.OnLayoutChangeListener {
    public DefaultAdapter adapter;
    /**
     * When set, updateSize limits the height to the space below the anchor's bottom edge.
     */
    public boolean adjustForAnchorBottom;
    /**
     * Extra margins around the anchor in left, top, right, bottom order; they widen anchorRect and
     * feed the drop-down offsets.
     */
    public int[] anchorPadding;
    public View anchorView;
    public Rect anchorRect;
    public Rect rootRect;
    /**
     * Visible display frame clipped to the root view, in screen coordinates; showAnchored sets it
     * before updateSize reads it.
     */
    public Rect displayFrame;
    public Context context;
    public FrameLayout contentLayout;
    /**
     * Adapter bound by the last show; updateSize measures from this one, while adapter is what the
     * next show binds.
     */
    public DefaultAdapter currentAdapter;
    public AdapterView.OnItemClickListener itemClickListener;
    /**
     * Lower bound on the content width before the background padding is added.
     */
    public int minWidth;
    /**
     * Padding of the background drawable, added around the measured content size.
     */
    public Rect padding;
    /**
     * The list displayed inside the inflated layout, as opposed to listView, which only serves as
     * the parent while items are measured.
     */
    public ListView popupListView;
    public int[] rootLocation;
    public ListView listView;
    /**
     * Screen position minus in-window position of the root view, subtracted to turn screen
     * coordinates into window coordinates for showAtLocation.
     */
    public int[] windowOffset;

    public COUIPopupListWindow(Context context) {
        super(context);
        this.rootLocation = new int[2];
        this.windowOffset = new int[2];
        this.anchorPadding = new int[4];
        this.adjustForAnchorBottom = false;
        this.context = context;
        new ArrayList();
        this.minWidth = context.getResources().getDimensionPixelSize(R.dimen.coui_popup_list_window_min_width);
        this.listView = new ListView(context);
        this.listView.setDivider(null);
        this.listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout contentView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.coui_popup_list_window_layout, null);
        this.popupListView = (ListView) contentView.findViewById(R.id.coui_popup_list_view);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{R.attr.couiPopupWindowBackground});
        Drawable background = typedArray.getDrawable(0);
        // Falls back to the library drawable when the theme sets no popup background.
        if (background == null) {
            background = context.getResources().getDrawable(R.drawable.coui_popup_window_bg);
        }

        this.padding = new Rect();
        background.getPadding(this.padding);
        typedArray.recycle();
        this.contentLayout = contentView;
        this.setExitTransition(null);
        this.setEnterTransition(null);
    }

    /**
     * Needs showAnchored to have set currentAdapter, displayFrame and anchorView first. It
     * measures each item and sizes the window from the widest item and the sum of the heights.
     */
    public final void updateSize() {
        DefaultAdapter adapter = this.currentAdapter;
        // Example: a 1080 px frame with 24 px of padding on each side lets items be AT_MOST 1032
        // wide.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.displayFrame.right - this.displayFrame.left - this.padding.left - this.padding.right, View.MeasureSpec.AT_MOST);
        // Height is UNSPECIFIED unless an item declares a height other than WRAP_CONTENT.
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int count = adapter.getCount();
        int maxChildWidth = 0;
        int maxChildHeight = 0;

        for(int i = 0; i < count; ++i) {
            // A null convertView builds a fresh view for each item.
            View childView = adapter.getView(i, null, this.listView);
            int childLayoutHeight = ((AbsListView.LayoutParams)childView.getLayoutParams()).height;
            if (childLayoutHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Once set, this EXACTLY spec stays in use for every later item as well.
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(childLayoutHeight, View.MeasureSpec.EXACTLY);
            }

            childView.measure(widthMeasureSpec, heightMeasureSpec);
            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();
            if (childWidth > maxChildWidth) {
                maxChildWidth = childWidth;
            }

            maxChildHeight += childHeight;
        }

        // The default limit is the screen height minus the status bar; an Activity context
        // replaces it with the height of its decor view's visible frame.
        int screenHeight = COUIPanelMultiWindowUtils.getScreenHeight(this.context) - COUIPanelMultiWindowUtils.getStatusBarHeight(this.context);
        if (this.context instanceof Activity) {
            Rect outRect = new Rect();
            ((Activity)this.context).getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            screenHeight = outRect.bottom - outRect.top;
        }

        int maxWindowHeight = screenHeight;
        // Example: a visible height of 2000 and an anchor bottom of 600 cap the window at 1400; an
        // anchor bottom at or past the visible height keeps the full height.
        if (this.adjustForAnchorBottom && screenHeight > this.anchorView.getBottom()) {
            maxWindowHeight = screenHeight - this.anchorView.getBottom();
        }

        // Example: a widest item of 300, minWidth 400 and 16 px of padding on each side give a
        // width of 432; the height is the item sum plus vertical padding, capped at
        // maxWindowHeight.
        int newWidth = Math.max(maxChildWidth, this.minWidth) + this.padding.left + this.padding.right;
        int newHeight = Math.min(maxWindowHeight, maxChildHeight + this.padding.top + this.padding.bottom);

        this.setWidth(newWidth);
        this.setHeight(newHeight);
        // Resizes a window already on screen; otherwise the new size takes effect at the next
        // show.
        if (this.isShowing()) {
            this.update(this.anchorView, newWidth, newHeight);
        }

    }

    /**
     * Does nothing when the anchor or the adapter is null.
     */
    public final void showAnchored(View anchor) {
        if (anchor != null) {
            DefaultAdapter adapterToUse = this.adapter;
            if (adapterToUse != null) {
                this.currentAdapter = adapterToUse;
                this.popupListView.setAdapter(adapterToUse);
                if (this.itemClickListener != null) {
                    this.popupListView.setOnItemClickListener(this.itemClickListener);
                }

                this.displayFrame = new Rect();
                this.anchorRect = new Rect();
                this.rootRect = new Rect();
                this.anchorView = anchor;
                // Removing before adding keeps a single registration across repeated shows on the
                // same root.
                anchor.getRootView().removeOnLayoutChangeListener(this);
                this.anchorView.getRootView().addOnLayoutChangeListener(this);
                this.anchorView.getWindowVisibleDisplayFrame(this.displayFrame);
                this.anchorView.getGlobalVisibleRect(this.anchorRect);
                this.anchorView.getRootView().getGlobalVisibleRect(this.rootRect);
                // Grows the anchor rectangle by anchorPadding on each side.
                this.anchorRect.left -= this.anchorPadding[0];
                this.anchorRect.top -= this.anchorPadding[1];
                this.anchorRect.right += this.anchorPadding[2];
                this.anchorRect.bottom += this.anchorPadding[3];
                this.anchorView.getRootView().getLocationOnScreen(this.rootLocation);
                // Both rectangles are relative to the root view, so adding the root's screen
                // position moves them into screen coordinates.
                this.anchorRect.offset(this.rootLocation[0], this.rootLocation[1]);
                this.rootRect.offset(this.rootLocation[0], this.rootLocation[1]);
                // Clips the display frame to the root view's bounds.
                this.displayFrame.left = Math.max(this.displayFrame.left, this.rootRect.left);
                this.displayFrame.top = Math.max(this.displayFrame.top, this.rootRect.top);
                this.displayFrame.right = Math.min(this.displayFrame.right, this.rootRect.right);
                this.displayFrame.bottom = Math.min(this.displayFrame.bottom, this.rootRect.bottom);
                this.anchorView.getRootView().getLocationOnScreen(this.rootLocation);
                int rootViewOnScreenX = this.rootLocation[0];
                int rootViewOnScreenY = this.rootLocation[1];
                this.anchorView.getRootView().getLocationInWindow(this.rootLocation);
                int rootViewInWindowX = this.rootLocation[0];
                int rootViewInWindowY = this.rootLocation[1];
                // Example: a root at screen (0, 100) and window (0, 0) gives an offset of (0,
                // 100).
                this.windowOffset[0] = rootViewOnScreenX - rootViewInWindowX;
                this.windowOffset[1] = rootViewOnScreenY - rootViewInWindowY;
                // The size has to be known here, because every placement branch below compares
                // getHeight() with the free space.
                this.updateSize();
                this.setContentView(this.contentLayout);
                int freeSpaceBelow = this.displayFrame.bottom - this.anchorRect.bottom;
                // The window is taller than the space below the anchor: if it still fits the frame
                // height it drops down with the top margin as a negative y offset, otherwise it is
                // placed with showAtLocation.
                if (this.getHeight() > freeSpaceBelow) {
                    if (this.getHeight() <= this.displayFrame.bottom - this.displayFrame.top) {
                        // With anchorPadding[0] and the width not negative, Math.max makes this x
                        // offset 0.
                        this.showAsDropDown(this.anchorView, Math.max(-this.anchorPadding[0] - this.getWidth() / 2, 0), -this.anchorPadding[1], 0);
                    } else {
                        // The y value is how far the window exceeds the frame height; for example,
                        // 2200 tall in a 2000 frame gives 200.
                        this.showAtLocation(this.anchorView, Gravity.NO_GRAVITY, Math.max(-this.anchorPadding[0] - this.getWidth() / 2, 0), this.getHeight() - this.displayFrame.bottom + this.displayFrame.top);
                    }
                } else if (this.anchorRect.top + this.getHeight() < this.displayFrame.bottom - this.displayFrame.top || !(this.context instanceof Activity) || COUIPanelMultiWindowUtils.isInMultiWindowMode((Activity)this.context)) {
                    this.showAsDropDown(this.anchorView, Math.max(-this.anchorPadding[0] - this.getWidth() / 2, 0), this.anchorPadding[3], 0);
                } else {
                    // Centres on the anchor and keeps the window inside the frame's right and left
                    // edges. Example: anchor centre 540, width 432 and frame 0..1080 give x = 324.
                    int screenX = Math.min(this.anchorRect.centerX() - this.getWidth() / 2, this.displayFrame.right - this.getWidth());
                    int xOfWindow = Math.max(this.displayFrame.left, screenX) - this.windowOffset[0];
                    // Puts the window's bottom on the anchor's top; for example, anchor top 1500,
                    // height 432 and offset 100 give y = 968.
                    int yOfWindow = this.anchorRect.top - this.getHeight() - this.windowOffset[1];
                    // A y no larger than the window height falls back to dropping down below the
                    // anchor.
                    if (yOfWindow <= this.getHeight()) {
                        this.showAsDropDown(this.anchorView, Math.max(-this.anchorPadding[0] - this.getWidth() / 2, 0), this.anchorPadding[3], 0);
                    } else {
                        this.showAtLocation(this.anchorView, Gravity.NO_GRAVITY, xOfWindow, yOfWindow);
                    }
                }

            }
        }
    }

    /**
     * Clears the content and dismisses like dismiss, but leaves the root layout listener
     * registered.
     */
    public final void dismissInternal() {
        super.setContentView(null);
        super.dismiss();
    }

    @Override
    public final void dismiss() {
        // The check is needed because anchorView stays null when no anchor was given and no show
        // has run.
        if (this.anchorView != null) {
            this.anchorView.getRootView().removeOnLayoutChangeListener(this);
        }

        super.setContentView(null);
        super.dismiss();
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Rect newRect = new Rect(left, top, right, bottom);
        Rect oldRect = new Rect(oldLeft, oldTop, oldRight, oldBottom);
        // Any move or resize of the root's bounds while the popup is showing closes it, while a
        // layout pass with unchanged bounds keeps it open.
        if (this.isShowing() && !newRect.equals(oldRect)) {
            this.dismiss();
        }

    }
}
