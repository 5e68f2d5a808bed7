/*
 * Robolectric tests for a bottom navigation menu, its presenter and two menu views, a popup key
 * handler and a text scale transition. A helper adds items with ids 1 to 3 and attaches a
 * presenter whose tool menu view has margin layout params. Tests drive the presenter's
 * updateMenuView, item clicks, state saving and restoring, and measure and layout passes. They
 * check which item is checked, child counts, sizes and margins.
 */
package com.garberex.appcompat.bottomnavigation;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.transition.TransitionValues;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;

import com.oplus.nas.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NavigationTest {
    /**
     * Every test uses the application context, since the views are measured directly without an
     * activity.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    private COUINavigationPresenter presenter(COUINavigationMenu menu) {
        COUINavigationPresenter presenter = new COUINavigationPresenter();
        presenter.menuView = new COUIToolNavigationMenuView(ctx);
        // The width test casts these params to MarginLayoutParams to read the start and end
        // margins it expects.
        presenter.menuView.setLayoutParams(new ViewGroup.MarginLayoutParams(-1, -2));
        for (int i = 1; i <= 3; i++) {
            // findItem in the tests uses ids 1, 2 and 3. All items share group 0 and order 0.
            menu.add(0, i, 0, "item" + i);
        }
        menu.addMenuPresenter(presenter);
        return presenter;
    }

    @Test
    public void menuItemsAreExclusiveCheckableAndSubmenusRefused() {
        COUINavigationMenu menu = new COUINavigationMenu(ctx);
        // add() returns an item that is already exclusive-checkable. Asking for a submenu throws
        // UnsupportedOperationException.
        assertTrue(((MenuItemImpl) menu.add("a")).isExclusiveCheckable());
        assertThrows(UnsupportedOperationException.class, () -> menu.addSubMenu("sub"));
    }

    @Test
    public void presenterBuildsChecksAndRoundTripsSelection() {
        COUINavigationMenu menu = new COUINavigationMenu(ctx);
        COUINavigationPresenter presenter = presenter(menu);
        // While updatesSuspended is true, updateMenuView builds no children. Once it is cleared,
        // the same call creates one child per item, three here.
        presenter.updatesSuspended = true;
        presenter.updateMenuView(true);
        assertEquals(0, presenter.menuView.getChildCount());
        presenter.updatesSuspended = false;
        presenter.updateMenuView(true);
        assertEquals(3, presenter.menuView.getChildCount());

        // Clicking child 1 and then child 2 leaves only item 3 checked, and that child shows the
        // selected text colour.
        presenter.menuView.getChildAt(1).performClick();
        presenter.menuView.getChildAt(2).performClick();
        assertFalse(menu.findItem(2).isChecked());
        assertTrue(menu.findItem(3).isChecked());
        assertEquals(ctx.getColor(R.color.coui_navigation_item_selected),
                ((TextView) presenter.menuView.getChildAt(2)).getCurrentTextColor());

        // The saved state goes through a parcel and back. Reading it must consume exactly the
        // bytes written, so the final position equals the data size.
        Parcel parcel = Parcel.obtain();
        presenter.onSaveInstanceState().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        COUINavigationPresenter.SavedState state = COUINavigationPresenter.SavedState.CREATOR.createFromParcel(parcel);
        assertEquals(parcel.dataSize(), parcel.dataPosition());

        COUINavigationMenu menu2 = new COUINavigationMenu(ctx);
        COUINavigationPresenter presenter2 = presenter(menu2);
        presenter2.updateMenuView(true);
        // An empty Bundle restores no selection, while the parcelled state checks item 3 on the
        // fresh menu.
        presenter2.onRestoreInstanceState(new Bundle());
        assertFalse(menu2.findItem(3).isChecked());
        presenter2.onRestoreInstanceState(state);
        assertTrue(menu2.findItem(3).isChecked());
    }

    @Test
    public void toolMenuViewSharesWidthAndTakesEdgePadding() {
        COUINavigationPresenter presenter = presenter(new COUINavigationMenu(ctx));
        COUIToolNavigationMenuView view = (COUIToolNavigationMenuView) presenter.menuView;
        presenter.updateMenuView(true);
        // With item height 60 and an exact width of 300, the three items each get 300 / 3 = 100
        // pixels and the full height of 60.
        view.setItemHeight(60);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), 0);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(60, view.getMeasuredHeight());
        for (int i = 0; i < 3; i++) {
            assertEquals(100, view.getChildAt(i).getMeasuredWidth());
            assertEquals(60, view.getChildAt(i).getMeasuredHeight());
        }
        // After a configuration change, the default layout type leaves a start margin of 40.
        // Layout type 1 leaves an end margin of 2 instead.
        view.onConfigurationChanged(ctx.getResources().getConfiguration());
        assertEquals(40, ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).getMarginStart());
        view.setItemLayoutType(1);
        view.onConfigurationChanged(ctx.getResources().getConfiguration());
        assertEquals(2, ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).getMarginEnd());
    }

    @Test
    public void plainMenuViewMeasuresAndLaysOutItsItemsInARow() {
        COUINavigationMenu menu = new COUINavigationMenu(ctx);
        menu.add("a");
        menu.add("b");
        COUINavigationPresenter presenter = new COUINavigationPresenter();
        COUINavigationMenuView view = new COUINavigationMenuView(ctx);
        presenter.menuView = view;
        menu.addMenuPresenter(presenter);
        presenter.updateMenuView(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 60);
        View first = view.getChildAt(0);
        assertTrue(first.getWidth() > 0 && first.getHeight() > 0);
        // The items sit in one row with no gap, so the first item's right edge is the second
        // item's left edge.
        assertEquals(first.getRight(), view.getChildAt(1).getLeft());
    }

    @Test
    public void popupMenuActsOnMenuKeyUpOnly() {
        COUINavigationPopupMenu popup = new COUINavigationPopupMenu();
        View v = new View(ctx);
        // Only releasing the MENU key is consumed. Pressing it or releasing another key returns
        // false.
        assertTrue(popup.onKey(v, KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertFalse(popup.onKey(v, KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(popup.onKey(v, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void textScaleAnimatesBothAxesOnlyWhenTextScaleChanges() {
        COUITextScale transition = new COUITextScale();
        TextView text = new TextView(ctx);
        TransitionValues start = new TransitionValues(text);
        // Start values are taken at scale 1 and end values after scaleX becomes 1.5, so the values
        // differ and an animator is built. At fraction 1 it has set scaleY to 1.5 as well.
        transition.captureStartValues(start);
        text.setScaleX(1.5f);
        TransitionValues end = new TransitionValues(text);
        transition.captureEndValues(end);
        android.animation.ValueAnimator animator = (android.animation.ValueAnimator) transition.createAnimator(null, start, end);
        animator.setCurrentFraction(1f);
        assertEquals(1.5f, text.getScaleY(), 0.001f);
        // Equal start and end values give no animator, and so do start values that were never
        // captured.
        assertNull(transition.createAnimator(null, end, end));
        assertNull(transition.createAnimator(null, new TransitionValues(new View(ctx)), end));
    }
}
