/*
 * Robolectric tests for a set of view components: an anchored popup list window and its
 * click-select menu, a helper that reports click coordinates, a frame layout that narrows itself
 * or pads its child to a share of the window, and preference helpers that set widget visibility,
 * icon corner radius and summary links. Each test builds views on the activity made for its test
 * instance and idles the main looper so they are laid out. It then asserts measured sizes, offsets
 * or visibility. The popup tests read the chosen y offset from a shared field that an anonymous
 * subclass writes in showAsDropDown.
 */
package com.garberex.appcompat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.garberex.appcompat.grid.PercentWidthFrameLayout;
import com.garberex.appcompat.imageview.COUIRoundImageView;
import com.garberex.appcompat.poplist.COUIClickSelectMenu;
import com.garberex.appcompat.poplist.COUIPopupListWindow;
import com.garberex.appcompat.poplist.DefaultAdapter;
import com.garberex.appcompat.poplist.PopupListItem;
import com.garberex.appcompat.poplist.PreciseClickHelper;
import com.garberex.appcompat.preference.COUIPreferenceUtils;
import com.oplus.nas.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PopupAndLayoutTest {
    /**
     * JUnit makes a new instance for each test method, so every test builds and sets up its own
     * activity here.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Replaces the activity's content with a fresh root holding a 100x40 button at the given
     * gravity. Idling the main looper lays the button out before a popup reads its position.
     */
    private Button anchorAt(int gravity) {
        FrameLayout root = new FrameLayout(activity);
        Button anchor = new Button(activity);
        root.addView(anchor, new FrameLayout.LayoutParams(100, 40, gravity));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return anchor;
    }

    /**
     * Only the showAsDropDown override in show() writes this, so each assertion sees the offset
     * from the latest show call.
     */
    private int yOff;

    /** Shows rows under the anchor, noting the drop-down y offset: 7 below, -5 flipped above. */
    private COUIPopupListWindow show(Button anchor, int rows) {
        // The override records y and then calls super, so the popup still shows normally while the
        // test learns which offset was used.
        COUIPopupListWindow popup = new COUIPopupListWindow(activity) {
            @Override public void showAsDropDown(View a, int x, int y, int g) { yOff = y; super.showAsDropDown(a, x, y, g); }
        };
        PopupListItem[] items = new PopupListItem[rows];
        // Rows differ only by their "rowN" text, so the row count is the only thing that changes
        // the popup's height.
        for (int i = 0; i < rows; i++) items[i] = new PopupListItem(null, "row" + i, true, false, false, -1);
        popup.adapter = new DefaultAdapter(activity, Arrays.asList(items));
        // The test expects offset 7 below the anchor and -5 above it, matching the last and the
        // second entries of this array.
        popup.anchorPadding = new int[] {0, 5, 0, 7};
        popup.showAnchored(anchor);
        return popup;
    }

    @Test
    public void clickSelectMenuShowsPopupBelowAnchorSizedToRows() {
        Button anchor = anchorAt(android.view.Gravity.TOP);
        COUIClickSelectMenu menu = new COUIClickSelectMenu(activity, anchor);
        menu.popupListWindow.adapter = new DefaultAdapter(activity,
                Arrays.asList(new PopupListItem(null, "a", true, false, false, -1)));
        // Shows the popup directly at the anchor the menu stored, without clicking the button.
        menu.popupListWindow.showAnchored(menu.popupListWindow.anchorView);
        assertTrue(menu.popupListWindow.isShowing());
        // The anchor is 100 pixels wide but the expected width is 280, so the popup does not take
        // its width from the anchor.
        assertEquals(280, menu.popupListWindow.getWidth());
    }

    @Test
    public void popupGoesBelowOrAboveAndDismissesOnRootChange() {
        // A top anchor with two rows has room below, so the popup drops down with offset 7.
        COUIPopupListWindow below = show(anchorAt(android.view.Gravity.TOP), 2);
        assertEquals(7, yOff);
        below.dismiss();
        // A bottom anchor with four rows flips the popup above it, with offset -5.
        Button bottom = anchorAt(android.view.Gravity.BOTTOM);
        COUIPopupListWindow above = show(bottom, 4);
        assertEquals(-5, yOff);
        View root = bottom.getRootView();
        // Laying the root out again at unchanged bounds must leave the popup showing.
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
        assertTrue(above.isShowing());
        // Narrowing the root by 10 pixels changes its bounds, and the popup is then dismissed.
        root.layout(0, 0, root.getWidth() - 10, root.getHeight());
        assertFalse(above.isShowing());
    }

    @Test
    public void preciseClickAtTouchPointOrCentre() {
        View view = new View(activity);
        // A 300x80 view has its centre at (150, 40), the point expected when no touch came before
        // the click.
        view.layout(0, 0, 300, 80);
        int[] at = new int[2];
        PreciseClickHelper helper = new PreciseClickHelper(view, (v, x, y) -> { at[0] = x; at[1] = y; });
        helper.clickListener.onClick(view);
        assertArrayEquals(new int[] {150, 40}, at);
        // The down event at (12.7, 30) is remembered, and the next click reports (12, 30) with x
        // truncated to an int.
        helper.touchListener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12.7f, 30f, 0));
        helper.clickListener.onClick(view);
        assertArrayEquals(new int[] {12, 30}, at);
        // With accessibility and touch exploration on, the click reports the centre again, even
        // though a touch point was stored earlier.
        AccessibilityManager am = activity.getSystemService(AccessibilityManager.class);
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);
        helper.clickListener.onClick(view);
        assertArrayEquals(new int[] {150, 40}, at);
    }

    /**
     * Columns come from a resource, while mode and width limit come from the arguments. Padding 3
     * and 4 is set on the view and stored in the original-padding fields. The test later expects
     * the child to carry this 3 and 4 when the percent padding does not apply.
     */
    private PercentWidthFrameLayout frame(String mode, boolean limit) {
        PercentWidthFrameLayout frame = new PercentWidthFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.percentColumns, "@integer/coui_percent_columns_default")
                .addAttribute(R.attr.percentMode, mode)
                .addAttribute(R.attr.percentWidthLimit, String.valueOf(limit)).build());
        frame.setPadding(3, 0, 4, 0);
        frame.paddingStartOriginal = 3;
        frame.paddingEndOriginal = 4;
        frame.addView(new View(activity));
        return frame;
    }

    @Test
    public void percentWidthModesAndFallback() {
        // The expected share is window * 2 / 4, half the window. For a 480-pixel window that is
        // 240.
        int window = activity.getResources().getDisplayMetrics().widthPixels;
        int percent = window * 2 / 4;
        PercentWidthFrameLayout forced = frame("1", false);
        // Mode "1" without a limit makes the layout itself measure to the share, even under an
        // AT_MOST spec as wide as the window.
        forced.measure(View.MeasureSpec.makeMeasureSpec(window, View.MeasureSpec.AT_MOST), 0);
        assertEquals(percent, forced.getMeasuredWidth());
        PercentWidthFrameLayout limited = frame("1", true);
        // With the width limit on, the 50-pixel AT_MOST bound wins over the larger share.
        limited.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST), 0);
        assertEquals(50, limited.getMeasuredWidth());

        PercentWidthFrameLayout padded = frame("0", false);
        // Mode "0" keeps the full width and pads the child by (window - percent) / 2 on the start
        // side. At 480 pixels that is (480 - 240) / 2 = 120.
        padded.measure(View.MeasureSpec.makeMeasureSpec(window, View.MeasureSpec.EXACTLY), 0);
        assertEquals((window - percent) / 2, padded.getChildAt(0).getPaddingStart());
        // At a width that differs from the window's, the child's start and end padding return to
        // the original 3 and 4.
        padded.measure(View.MeasureSpec.makeMeasureSpec(window + 1, View.MeasureSpec.EXACTLY), 0);
        assertEquals(3, padded.getChildAt(0).getPaddingStart());
        assertEquals(4, padded.getChildAt(0).getPaddingEnd());
        // With the indent off, the forced layout measures to the full EXACTLY width instead of the
        // share.
        forced.setPercentIndentEnabled(false);
        forced.measure(View.MeasureSpec.makeMeasureSpec(window, View.MeasureSpec.EXACTLY), 0);
        assertEquals(window, forced.getMeasuredWidth());
    }

    @Test
    public void preferenceWidgetsIconRadiusAndSummaryLinks() {
        // Each child carries an id that the utilities look up through the holder, and the icon
        // starts INVISIBLE.
        LinearLayout root = new LinearLayout(activity);
        ImageView jump = new ImageView(activity);
        jump.setId(R.id.coui_preference_widget_jump);
        COUIRoundImageView icon = new COUIRoundImageView(activity);
        icon.setId(android.R.id.icon);
        icon.setVisibility(View.INVISIBLE);
        TextView status = new TextView(activity), assignment = new TextView(activity), summary = new TextView(activity);
        View imgLayout = new View(activity);
        imgLayout.setId(R.id.img_layout);
        status.setId(R.id.coui_statusText1);
        assignment.setId(R.id.assignment);
        summary.setId(android.R.id.summary);
        for (View v : new View[] {jump, icon, imgLayout, status, assignment, summary}) root.addView(v);
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(root);

        // With null, "on" and an empty string, the jump widget and the assignment text become GONE
        // while the image layout stays INVISIBLE.
        COUIPreferenceUtils.updateWidgets(holder, null, "on", "");
        assertEquals(View.GONE, jump.getVisibility());
        assertEquals(View.INVISIBLE, imgLayout.getVisibility());
        assertEquals(View.GONE, assignment.getVisibility());

        // Each pair is {icon size, expected radius} for a radius argument of 14. A 72-pixel icon
        // gives 12, a 6-pixel icon gives 4 and a 600-pixel icon gives 18, so the drawable's size
        // changes the result.
        int[][] heightToRadius = {{72, 12}, {6, 4}, {600, 18}};
        for (int[] c : heightToRadius) {
            GradientDrawable d = new GradientDrawable();
            d.setSize(c[0], c[0]);
            icon.setImageDrawable(d);
            COUIPreferenceUtils.applyIconBorder(holder, activity, 14, true, 1);
            assertEquals(c[1], icon.borderRectRadius);
        }
        // With argument 10 and the 600-pixel drawable still set, the radius equals the argument,
        // 10.
        COUIPreferenceUtils.applyIconBorder(holder, activity, 10, true, 1);
        assertEquals(10, icon.borderRectRadius);

        // Setting up summary links leaves the summary's highlight colour at 0, which is fully
        // transparent.
        COUIPreferenceUtils.setupSummaryLinks(activity, holder);
        assertEquals(0, summary.getHighlightColor());
    }
}
