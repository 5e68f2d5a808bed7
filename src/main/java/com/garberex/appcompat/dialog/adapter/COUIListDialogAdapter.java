/*
 * List adapter that reports zero items, so a list bound to it shows no rows. Its getView follows
 * the view-holder pattern: the first time a row is built, it inflates the view and caches the
 * text1 TextView in the view's tag, so later calls with a recycled view read the cached TextView
 * back.
 */
package com.garberex.appcompat.dialog.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class COUIListDialogAdapter extends BaseAdapter {
    @Override
    public final int getCount() {
        return 0;
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        // The id is simply the position, so ids change whenever rows shift.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(null).
                    inflate(0, parent, false);

            TextView textView = convertView.findViewById(android.R.id.text1);
            // View holder will allow us to avoid calling findViewById() more than once.
            viewHolder = new ViewHolder();
            viewHolder.textView = textView;

            convertView.setTag(viewHolder);
        } else {
            // ViewHolder has been created before, so just retrieve it.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.textView.setText(null);
        throw null;
    }

    /**
     * Holds the row's text1 view, looked up once when the row is inflated.
     */
    public class ViewHolder {
        public TextView textView;
    }
}
