/*
 * List adapter for dialog rows that each show a title and an optional summary. It has no
 * constructor, so the caller sets context, items, summaries, hasTitle and hasMessage directly
 * before the list asks for views. Each getView call inflates a new row and then adds extra padding
 * by position. The last row gets extra bottom space, and the first row gets extra top space only
 * when the dialog has neither a title nor a message. A single row can get both.
 */
package com.garberex.appcompat.dialog.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oplus.nas.R;

public class SummaryAdapter extends BaseAdapter {

    public Context context;
    public CharSequence[] items;
    public CharSequence[] summaries;
    /**
     * hasTitle and hasMessage are read only in getView. When both are false, the first row gets
     * the extra top offset.
     */
    public boolean hasTitle;
    public boolean hasMessage;

    @Override
    public final int getCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public final Object getItem(int position) {
        return items == null ? null : items[position];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call; convertView is not used.
        View item = LayoutInflater.from(context).inflate(
                R.layout.coui_alert_dialog_summary_item, parent, false);
        TextView titleText = (TextView) item.findViewById(android.R.id.text1);
        TextView summaryText = (TextView) item.findViewById(R.id.summary_text2);

        CharSequence title = items == null ? null : items[position];
        CharSequence summary = null;
        if (summaries != null && position < summaries.length) {
            summary = summaries[position];
        }
        titleText.setText(title);
        if (TextUtils.isEmpty(summary)) {
            summaryText.setVisibility(View.GONE);
        } else {
            summaryText.setVisibility(View.VISIBLE);
            summaryText.setText(summary);
        }
        // offsetLast is added to the bottom of the last row, or of the only row when there is just
        // one.
        int offsetLast = context.getResources().getDimensionPixelSize(R.dimen.alert_dialog_item_padding_offset);
        int paddingTop = item.getPaddingTop();
        int paddingLeft = item.getPaddingLeft();
        int paddingBottom = item.getPaddingBottom();
        int paddingRight = item.getPaddingRight();
        // With several rows and no title or message, say 3 items: position 0 gets paddingTop +
        // offsetFirst, position 1 keeps its padding, and position 2 gets paddingBottom +
        // offsetLast. When there is a title or message, only the last row changes.
        if (getCount() > 1) {
            boolean isLastItem = (position == getCount() - 1);
            if (isLastItem) {
                item.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + offsetLast);
                // Minimum height grows by the same offset that was added to the padding.
                item.setMinimumHeight(item.getMinimumHeight() + offsetLast);
            } else if (!hasTitle && !hasMessage) {
                boolean isFirstItem = (position == 0);
                if (isFirstItem) {
                    int offsetFirst = context.getResources().getDimensionPixelSize(R.dimen.alert_dialog_first_item_padding_top_offset);
                    item.setPadding(paddingLeft, paddingTop + offsetFirst, paddingRight, paddingBottom);
                    item.setMinimumHeight(item.getMinimumHeight() + offsetFirst);
                } else {
                    item.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }
            }
        } else if (getCount() == 1) {
            // A lone row with no title or message takes both offsets, on top and on bottom.
            // Otherwise it takes only the bottom offset.
            if (!hasTitle && !hasMessage) {
                int offsetFirst = context.getResources().getDimensionPixelSize(
                        R.dimen.alert_dialog_first_item_padding_top_offset);
                item.setPadding(
                        paddingLeft,
                        paddingTop + offsetFirst,
                        paddingRight,
                        paddingBottom + offsetLast);
                item.setMinimumHeight(item.getMinimumHeight() + offsetLast + offsetFirst);
            } else {
                item.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + offsetLast);
                item.setMinimumHeight(item.getMinimumHeight() + offsetLast);
            }
        }
        return item;
    }

}
