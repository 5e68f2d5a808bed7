/*
 * Adapter for a choice dialog list in which each row shows a title, an optional summary and a
 * control: a COUICheckBox when multiChoice is set, a RadioButton otherwise. The constructor copies
 * the caller's checked flags into the adapter's own array. getView binds those flags into each
 * row, and in multi-choice mode a row click toggles the checkbox and writes the result back,
 * honouring maxChecked. Each position gets its own view type, so the one-time disabled styling
 * applied at inflation stays with its row.
 */
package com.garberex.appcompat.dialog.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garberex.appcompat.checkbox.COUICheckBox;
import com.oplus.nas.R;

public class ChoiceListAdapter extends BaseAdapter {
    public static final int DEFAULT_INDEX = 0;

    public interface MultiChoiceItemClickListener {
    }

    public interface MaxCheckedListener {
    }

    /**
     * Views found once per inflated row. checkBox is filled only in multi-choice mode; radioLayout
     * and radioButton are filled only in single-choice mode.
     */
    public static final class ChoiceViewHolder {
        public LinearLayout layout;
        public TextView titleText;
        public TextView summaryText;
        public COUICheckBox checkBox;
        public RadioButton radioButton;
        public FrameLayout radioLayout;
    }

    public Context context;
    public int layoutResId;
    public boolean multiChoice;
    public CharSequence[] items;
    public CharSequence[] summaries;
    /**
     * One flag per item, owned by the adapter. Clicks change this copy, not the array passed to
     * the constructor.
     */
    public boolean[] checkedStates;
    /**
     * Starts all false; a true entry disables the row when its view is first inflated.
     */
    public boolean[] disabledStates;
    /**
     * A value of 0 or less means no limit. Otherwise a click cannot check another item once this
     * many are already checked.
     */
    public int maxChecked;

    public ChoiceListAdapter(Context context, int layoutResId, CharSequence[] items,
            CharSequence[] summaries, boolean[] checkedStates, boolean multiChoice) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
        this.summaries = summaries;
        this.multiChoice = multiChoice;
        // items must be non-null here, because its length sizes both state arrays. Extra caller
        // flags are dropped and missing ones stay false; for example, 3 items with {true, false,
        // true, true} become {true, false, true}.
        this.checkedStates = new boolean[this.items.length];
        if (checkedStates != null) {
            for (int i = 0; i < checkedStates.length; ++i) {
                // Stop once the caller's array runs past the item count.
                if (i >= this.checkedStates.length) {
                    break;
                }
                this.checkedStates[i] = checkedStates[i];
            }
        }

        this.disabledStates = new boolean[this.items.length];

        // Starts with no limit on how many items can be checked.
        this.maxChecked = 0;
    }

    @Override
    public final int getCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public final Object getItem(int position) {
        // A position outside items throws ArrayIndexOutOfBoundsException.
        return items == null ? null : items[position];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        return position; //返回不同的值就可以
    }

    @Override
    public final int getViewTypeCount() {
        // One type per row, so a recycled row view only ever comes back to its own position.
        return Math.max(1, getCount());
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        ChoiceViewHolder choiceViewHolder;
        if (convertView == null) {
            choiceViewHolder = new ChoiceViewHolder();
            // Only a freshly inflated row gets the lookups and styling below; a recycled row
            // reuses the holder stored in its tag.
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            choiceViewHolder.layout =
                    (LinearLayout) convertView.findViewById(R.id.text_layout);
            choiceViewHolder.titleText =
                    (TextView) convertView.findViewById(android.R.id.text1);
            choiceViewHolder.summaryText =
                    (TextView) convertView.findViewById(R.id.summary_text2);
            if (multiChoice) {
                choiceViewHolder.checkBox =
                        (COUICheckBox) convertView.findViewById(R.id.checkbox);
            } else {
                choiceViewHolder.radioLayout =
                        (FrameLayout) convertView.findViewById(R.id.radio_layout);
                choiceViewHolder.radioButton =
                        (RadioButton) convertView.findViewById(R.id.radio_button);
            }

            // Disabled styling runs only when a row is first inflated; a recycled view comes back
            // only to the row it was built for (one view type per row).
            if (disabledStates[position]) {
                choiceViewHolder.titleText.setEnabled(false);
                choiceViewHolder.summaryText.setEnabled(false);
                if (multiChoice) {
                    choiceViewHolder.checkBox.setEnabled(false);
                } else {
                    choiceViewHolder.radioButton.setEnabled(false);
                }
                // Disabling the widgets alone would still let the row react to touches, so this
                // listener also swallows the row's down and up events.
                convertView.setOnTouchListener(new DisabledItemTouchListener());
            }

            convertView.setTag(choiceViewHolder);
        } else {
            choiceViewHolder = (ChoiceViewHolder) convertView.getTag();
        }

        // State is rebound on every call, because a recycled view may show a stale checkbox state.
        if (multiChoice) {
            // 2 = checked, 0 = unchecked
            choiceViewHolder.checkBox.setState(checkedStates[position] ? 2 : 0);

            // A new listener is set on each bind and captures this row's position, so a click
            // always writes to the matching checkedStates entry.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox is looked up inside the clicked row v rather than taken from
                    // the holder.
                    View checkbox = v.findViewById(R.id.checkbox);
                    if (checkbox instanceof COUICheckBox) {
                        COUICheckBox coui = (COUICheckBox) checkbox;
                        // A checked box is unchecked. An unchecked box is checked only while the
                        // limit allows it.
                        if (coui.getState() == 2) {
                            coui.setState(0);
                            checkedStates[position] = false;
                        } else {
                            if (maxChecked > 0) {
                                // Counts every checked item. For example, with maxChecked 2 and
                                // flags {true, true, false}, clicking the third row gives a count
                                // of 2; since 2 <= 2, the row stays unchecked.
                                int checkCount = 0;
                                for (boolean checked : checkedStates) {
                                    if (checked) {
                                        ++checkCount;
                                    }
                                }
                                if (maxChecked <= checkCount) {
                                    // limit reached, the item stays unchecked
                                } else {
                                    coui.setState(2);
                                    checkedStates[position] = true;
                                }
                            } else {// maxChecked <= 0 means has no limit
                                coui.setState(2);
                                checkedStates[position] = true;
                            }
                        }
                    } else if (checkbox instanceof CheckBox) {
                        // For a plain CheckBox only the widget is toggled; checkedStates is left
                        // as it is.
                        CheckBox checkBox = (CheckBox) checkbox;
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                }
            });
        } else {
            // In single-choice mode the radio button only mirrors the stored flag; no click
            // listener is set on the row here.
            choiceViewHolder.radioButton.setChecked(checkedStates[position]);
        }

        CharSequence title = items == null ? null : items[position];
        CharSequence summary = null;
        // summaries may be null or shorter than items, and a row past its end gets no summary.
        if (summaries != null && position < summaries.length) {
            summary = summaries[position];
        }
        choiceViewHolder.titleText.setText(title);

        // isEmpty treats both null and an empty string as empty. GONE removes the summary's space,
        // so the title sits alone in the row.
        if (TextUtils.isEmpty(summary)) {
            choiceViewHolder.summaryText.setVisibility(View.GONE);
        } else {
            choiceViewHolder.summaryText.setVisibility(View.VISIBLE);
            choiceViewHolder.summaryText.setText(summary);
        }

        //default padding
        int bottomPadding = 0;
        // Applies only to single-choice rows using coui_select_dialog_singlechoice. The last row
        // gets the dimension as bottom padding and every other row gets 0; with 4 items, only
        // position 3 gets the extra padding.
        if (!multiChoice && layoutResId == R.layout.coui_select_dialog_singlechoice) {
            boolean isLastItem = (position == getCount() - 1);
            if (isLastItem) {
                bottomPadding = context.getResources().getDimensionPixelOffset(
                        R.dimen.alert_dialog_single_list_last_item_padding_bottom);
            }
            // Each padding change is guarded by a null check, because the inflated layout may not
            // contain these views.
            if (choiceViewHolder.layout != null) {
                choiceViewHolder.layout.setPadding(
                        choiceViewHolder.layout.getPaddingLeft(),
                        choiceViewHolder.layout.getPaddingTop(),
                        choiceViewHolder.layout.getPaddingRight(),
                        bottomPadding);
            }
            if (choiceViewHolder.radioLayout != null) {
                choiceViewHolder.radioLayout.setPadding(
                        choiceViewHolder.radioLayout.getPaddingLeft(),
                        choiceViewHolder.radioLayout.getPaddingTop(),
                        choiceViewHolder.radioLayout.getPaddingRight(),
                        bottomPadding);
            }
        }
        return convertView;
    }

    /**
     * Consumes ACTION_DOWN and ACTION_UP so a disabled row never registers a click. Other actions,
     * such as move or cancel, return false and pass through.
     */
    public static class DisabledItemTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            }
            return false;
        }
    }

}
