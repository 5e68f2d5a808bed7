/*
 * Robolectric tests for the dialog and popup list adapters: ChoiceListAdapter in multi and single
 * choice, SummaryAdapter row offsets, an empty COUIListDialogAdapter and DefaultAdapter popup
 * rows. Rows are built with a started Activity as context and a ListView as parent; items(n) makes
 * labels item0 onward, and layout() measures and lays the list out at exactly 300 by the given
 * height so it creates rows for the visible positions.
 */
package com.garberex.appcompat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garberex.appcompat.checkbox.COUICheckBox;
import com.garberex.appcompat.dialog.adapter.COUIListDialogAdapter;
import com.garberex.appcompat.dialog.adapter.ChoiceListAdapter;
import com.garberex.appcompat.dialog.adapter.SummaryAdapter;
import com.garberex.appcompat.poplist.DefaultAdapter;
import com.garberex.appcompat.poplist.PopupListItem;
import com.garberex.appcompat.reddot.COUIHintRedDot;
import com.oplus.nas.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListAdaptersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ListView list = new ListView(activity);

    private static CharSequence[] items(int n) {
        CharSequence[] items = new CharSequence[n];
        for (int i = 0; i < n; i++) items[i] = "item" + i;
        return items;
    }

    private void layout(int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, height);
    }

    @Test
    public void multiChoiceTogglesAndRefusesBeyondMaxChecked() {
        // Three items, a summary only for the first and the first initially checked; maxChecked 2
        // caps how many rows may be checked.
        ChoiceListAdapter adapter = new ChoiceListAdapter(activity, R.layout.coui_select_dialog_multichoice,
                items(3), new CharSequence[] {"first summary"}, new boolean[] {true}, true);
        adapter.maxChecked = 2;
        View[] rows = new View[3];
        for (int i = 0; i < 3; i++) rows[i] = adapter.getView(i, null, list);
        // Row 0 has a summary and shows it; row 1 lies past the one-entry summaries array and
        // hides it.
        assertEquals(View.VISIBLE, rows[0].findViewById(R.id.summary_text2).getVisibility());
        assertEquals(View.GONE, rows[1].findViewById(R.id.summary_text2).getVisibility());

        // With row 0 already checked, clicking row 1 reaches the cap of two (state 2 is checked),
        // so the click on row 2 is refused and it stays at state 0.
        rows[1].performClick();
        rows[2].performClick();
        assertEquals(2, ((COUICheckBox) rows[1].findViewById(R.id.checkbox)).getState());
        assertEquals(0, ((COUICheckBox) rows[2].findViewById(R.id.checkbox)).getState());
        assertEquals(Arrays.toString(new boolean[] {true, true, false}), Arrays.toString(adapter.checkedStates));
        // Unchecking row 0 frees a slot, so row 2 can now be checked.
        rows[0].performClick();
        rows[2].performClick();
        assertEquals(Arrays.toString(new boolean[] {false, true, true}), Arrays.toString(adapter.checkedStates));
    }

    @Test
    public void disabledRowStaysDisabledAfterScrollingRecyclesRows() {
        ChoiceListAdapter adapter = new ChoiceListAdapter(activity, R.layout.coui_select_dialog_multichoice,
                items(8), null, null, true);
        // disabledStates has an entry per item even though no states were passed, so row 6 is
        // disabled before the adapter is set.
        adapter.disabledStates[6] = true;
        list.setAdapter(adapter);
        // A 60-pixel list shows only a few rows; scrolling 5 pixels at a time, up to 100 steps,
        // until position 7 is visible makes the list recycle row views.
        layout(60);
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < 7; i++) {
            list.scrollListBy(5);
        }
        // Each visible row's text1 is disabled exactly when it sits at position 6, so recycled
        // views must pick up the right state.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean disabled = list.getFirstVisiblePosition() + i == 6;
            assertEquals(disabled, !row.findViewById(android.R.id.text1).isEnabled());
            if (disabled) {
                // A tap at (1, 1) on the disabled row, with queued work then run, must not check
                // it.
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
                }
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(adapter.checkedStates[6]);
            }
        }
    }

    @Test
    public void singleChoiceMirrorsStatesAndPadsLastRow() {
        // Single choice with states false and true: the radio buttons mirror them, and only the
        // last row gets 14 bottom padding on its text and radio layouts.
        ChoiceListAdapter adapter = new ChoiceListAdapter(activity, R.layout.coui_select_dialog_singlechoice,
                items(2), null, new boolean[] {false, true}, false);
        View first = adapter.getView(0, null, list);
        View last = adapter.getView(1, null, list);
        assertFalse(((RadioButton) first.findViewById(R.id.radio_button)).isChecked());
        assertTrue(((RadioButton) last.findViewById(R.id.radio_button)).isChecked());
        assertEquals(0, first.findViewById(R.id.text_layout).getPaddingBottom());
        assertEquals(14, last.findViewById(R.id.text_layout).getPaddingBottom());
        assertEquals(14, last.findViewById(R.id.radio_layout).getPaddingBottom());
    }

    @Test
    public void summaryRowsTakeFirstAndLastOffsets() {
        // Fields are set directly. A lone item is both first and last, so it takes the first-row
        // top offset of 8 and the last-row bottom offset of 12 over the base padding of 4, plus 20
        // over the 40 minimum height.
        SummaryAdapter adapter = new SummaryAdapter();
        adapter.context = activity;
        adapter.items = items(1);
        adapter.summaries = new CharSequence[] {"s"};
        View single = adapter.getView(0, null, list);
        assertEquals(4 + 8, single.getPaddingTop());
        assertEquals(4 + 12, single.getPaddingBottom());
        assertEquals(40 + 20, single.getMinimumHeight());

        // With three items the top offset goes only to the first row and the bottom offset only to
        // the last; a title removes the first row's top offset.
        adapter.items = items(3);
        View first = adapter.getView(0, null, list);
        View last = adapter.getView(2, null, list);
        assertEquals(4 + 8, first.getPaddingTop());
        assertEquals(4 + 12, last.getPaddingBottom());
        assertEquals(4, last.getPaddingTop());
        adapter.hasTitle = true;
        assertEquals(4, adapter.getView(0, null, list).getPaddingTop());

        // A COUIListDialogAdapter built with no arguments lays out no rows.
        list.setAdapter(new COUIListDialogAdapter());
        layout(100);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void popupRowsByPositionRedDotIconAndCheckState() {
        // Each item's last argument picks the red dot: -1 gives mode 0, 0 gives mode 1, and 5
        // gives mode 2 showing the number 5.
        DefaultAdapter adapter = new DefaultAdapter(activity, Arrays.asList(
                new PopupListItem(new ColorDrawable(), "icon", true, false, false, -1),
                new PopupListItem(null, "checked", true, true, true, 0),
                new PopupListItem(null, "number", false, false, false, 5)));
        View first = adapter.getView(0, null, list);
        View middle = adapter.getView(1, null, list);
        View last = adapter.getView(2, null, list);
        // The first and last rows add 6 to the 10 edge padding, and the first adds 6 to the 48
        // minimum height the middle row keeps.
        assertEquals(10 + 6, first.getPaddingTop());
        assertEquals(48 + 6, first.getMinimumHeight());
        assertEquals(48, middle.getMinimumHeight());
        assertEquals(10 + 6, last.getPaddingBottom());

        // The icon row shows its icon, uses title margins of 16 and 20, and a 32 text size.
        TextView iconTitle = first.findViewById(R.id.popup_list_window_item_title);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iconTitle.getLayoutParams();
        assertEquals(View.VISIBLE, first.findViewById(R.id.popup_list_window_item_icon).getVisibility());
        assertEquals(16, lp.getMarginStart());
        assertEquals(20, lp.getMarginEnd());
        assertEquals(0, ((COUIHintRedDot) first.findViewById(R.id.red_dot)).pointMode);
        assertEquals(32f, iconTitle.getTextSize(), 0.01f);

        lp = (LinearLayout.LayoutParams) middle.findViewById(R.id.popup_list_window_item_title).getLayoutParams();
        // Without an icon the title start margin is 24; the checked row uses the selected text
        // colour, a minimum width of 320, and a checkbox whose accessibility class name is empty.
        assertEquals(24, lp.getMarginStart());
        assertEquals(1, ((COUIHintRedDot) middle.findViewById(R.id.red_dot)).pointMode);
        CheckBox box = middle.findViewById(R.id.checkbox);
        assertTrue(box.isChecked());
        assertEquals(320, middle.getMinimumWidth());
        assertEquals(activity.getColor(R.color.coui_popup_list_selected_text_color),
                ((TextView) middle.findViewById(R.id.popup_list_window_item_title)).getCurrentTextColor());
        assertEquals("", box.createAccessibilityNodeInfo().getClassName().toString());

        COUIHintRedDot dot = last.findViewById(R.id.red_dot);
        assertEquals(2, dot.pointMode);
        assertEquals(5, dot.pointNumber);
        // The last row is disabled and draws its title in the disabled text colour.
        assertFalse(last.isEnabled());
        assertEquals(activity.getColor(R.color.coui_popup_list_text_disabled),
                ((TextView) last.findViewById(R.id.popup_list_window_item_title)).getCurrentTextColor());

        // At font scale 2 a new adapter's title size is expected at 32 / 2 × 1.65 = 26.4.
        RuntimeEnvironment.setFontScale(2f);
        View scaled = new DefaultAdapter(activity, adapter.items).getView(0, null, list);
        assertEquals(32f / 2f * 1.65f,
                ((TextView) scaled.findViewById(R.id.popup_list_window_item_title)).getTextSize(), 0.01f);
    }
}
