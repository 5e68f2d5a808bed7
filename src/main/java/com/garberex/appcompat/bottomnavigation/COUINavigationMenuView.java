/*
 * Builds one centred TextView per visible menu item, tags it with its MenuItem, and lays the views
 * out left to right. On a click the menu runs the item's action; if the menu reports it unhandled,
 * the view checks the item itself. Either way, updateMenuView then recolours every child from its
 * item's checked state and records the checked id. initialize must come before buildMenuView or
 * tryRestoreSelectedItemId, because both read menu.
 */
package com.garberex.appcompat.bottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuView;

import com.oplus.nas.R;

/** Row of navigation items, one per visible menu item; the checked one shows in its own colour. */
public class COUINavigationMenuView extends ViewGroup implements MenuView {
    public MenuBuilder menu;
    public int itemLayoutType;
    public int itemHeight;
    public int selectedItemId;

    public COUINavigationMenuView(Context context) {
        this(context, null);
    }

    public COUINavigationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(MenuBuilder menu) {
        this.menu = menu;
    }

    @Override
    public int getWindowAnimations() {
        return 0;
    }

    public int getItemLayoutType() {
        return itemLayoutType;
    }

    public void setItemLayoutType(int type) {
        itemLayoutType = type;
    }

    public void setItemHeight(int height) {
        itemHeight = height;
    }

    /** Drops the item views and makes a checkable one for each visible item of the menu. */
    public void buildMenuView() {
        removeAllViews();
        // Invisible items get no view, so child indexes need not match menu indexes;
        // updateMenuView finds each item through the view's tag instead.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            item.setCheckable(true);
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setText(item.getTitle());
            view.setTag(item);
            view.setOnClickListener(v -> {
                // performItemAction returns true when the menu handled the item. Only when it
                // returns false does this listener check the item itself.
                if (!menu.performItemAction(item, 0)) {
                    item.setChecked(true);
                }
                updateMenuView();
            });
            addView(view);
        }
        updateMenuView();
    }

    /** Shows each item's checked state and notes the checked item's id. */
    public void updateMenuView() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView view = (TextView) getChildAt(i);
            MenuItem item = (MenuItem) view.getTag();
            view.setSelected(item.isChecked());
            view.setTextColor(getResources().getColor(item.isChecked()
                    ? R.color.coui_navigation_item_selected : R.color.coui_navigation_item_normal, null));
            // If several items are checked, the last one in child order sets selectedItemId. If
            // none is checked, the previous id stays.
            if (item.isChecked()) {
                selectedItemId = item.getItemId();
            }
        }
    }

    public int getSelectedItemId() {
        return selectedItemId;
    }

    /** Checks the item with this id, if the menu has it. */
    public void tryRestoreSelectedItemId(int id) {
        // An unknown id gives null and leaves everything as it was. Checking here does not uncheck
        // other items, so updateMenuView may replace this id with a later checked item's id.
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setChecked(true);
            selectedItemId = id;
            updateMenuView();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are measured with the parent's own specs, and onLayout places them by those
        // measured sizes.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children sit side by side from x = 0 at top 0, each at its measured width. For example,
        // widths 100 and 120 give spans 0–100 and 100–220. Space past the last child stays empty,
        // and l, t, r and b are not used.
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }
}
