/*
 * List adapter that builds each row of a popup list from a PopupListItem: an optional icon, a
 * title, a red-dot badge and an optional checkbox. The constructor reads the dimensions, font
 * scale and text colors once. getView then inflates or recycles a row through ViewHolder and
 * rebinds every property on each call, so a recycled row does not keep settings from its earlier
 * position. Padding and minimum height depend on the row's position, which gives extra vertical
 * space at the list's top and bottom edges.
 */
package com.garberex.appcompat.poplist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garberex.appcompat.reddot.COUIHintRedDot;
import com.garberex.appcompat.textutil.COUIChangeTextUtil;
import com.oplus.nas.R;

import java.util.List;

public class DefaultAdapter extends BaseAdapter {
    /**
     * Title color for unselected rows, taken from the theme, or from a light color resource when
     * the theme leaves it unset.
     */
    public ColorStateList textColor;
    public Context context;
    /**
     * Read only in the constructor, so a later configuration change does not reach this adapter.
     */
    public float fontScale;
    public List<PopupListItem> items;
    /**
     * Minimum row width used while a row shows its checkbox; getView also compares against it to
     * find rows that still carry it.
     */
    public int minWidthWithCheckbox;
    /**
     * Extra space added above the first row and below the last row, on top of
     * itemPaddingTopBottom.
     */
    public int paddingVertical;
    public int selectedTextColor;
    public int titleMarginLeft;
    public int titleMarginNoIcon;
    public int titleMarginRight;
    public float titleTextSize;
    public int windowItemMinHeight;
    public int itemPaddingTopBottom;
    public ClassNameClearingDelegate accessibilityDelegate;

    /**
     * Holds the row's child views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    public static final class ViewHolder {

        public CheckBox checkBox;
        public COUIHintRedDot redDot;
        public ImageView icon;
        public TextView title;
    }

    public DefaultAdapter(Context context, List<PopupListItem> itemsData) {
        this.context = context;
        items = itemsData;

        Resources res = context.getResources();
        paddingVertical = res.getDimensionPixelSize(R.dimen.coui_popup_list_padding_vertical);
        itemPaddingTopBottom = res.getDimensionPixelSize(R.dimen.coui_popup_list_window_item_padding_top_and_bottom);
        windowItemMinHeight = res.getDimensionPixelSize(R.dimen.coui_popup_list_window_item_min_height);
        // getDimensionPixelOffset truncates to an int, while the getDimensionPixelSize calls round
        // and keep a non-zero dimension at least one pixel.
        minWidthWithCheckbox = res.getDimensionPixelOffset(
            R.dimen.coui_popup_list_window_content_min_width_with_checkbox);
        this.titleMarginNoIcon = this.context.getResources().getDimensionPixelSize(
            R.dimen.coui_popup_list_window_item_title_margin_with_no_icon);
        this.titleMarginLeft = this.context.getResources().getDimensionPixelSize(
            R.dimen.coui_popup_list_window_item_title_margin_left);
        this.titleMarginRight = this.context.getResources().getDimensionPixelSize(
            R.dimen.coui_popup_list_window_item_title_margin_right);
        this.titleTextSize = this.context.getResources().getDimensionPixelSize(
            R.dimen.coui_popup_list_window_item_title_text_size);
        Configuration config = this.context.getResources().getConfiguration();
        this.fontScale = config.fontScale;

        accessibilityDelegate = new ClassNameClearingDelegate();

        // Index 0 of the returned array is the popup text color and index 1 the selected text
        // color, following this attribute order; the array must be recycled once read.
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{
                R.attr.couiPopupListWindowTextColor,
                R.attr.couiColorPrimaryTextOnPopup
        });
        this.textColor = typedArray.getColorStateList(0);
        // Falls back to a color resource when the theme does not define the attribute.
        selectedTextColor = typedArray.getColor(1,
            this.context.getResources().getColor(R.color.coui_popup_list_selected_text_color));
        if (this.textColor == null) {
            this.textColor = this.context.getResources().getColorStateList(
                R.color.coui_popup_list_window_text_color_light);
        }
        typedArray.recycle();
    }

    public final int getCount() {
        return this.items.size();
    }

    public final Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Positions double as ids, so an id names a slot rather than a particular item once the list
     * changes.
     */
    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with the parent for its layout params but not attached; the list view adds
            // the row itself.
            itemView = LayoutInflater.from(this.context).inflate(
                R.layout.coui_popup_list_window_item, parent, false);
            viewHolder.icon = (ImageView) itemView.findViewById(R.id.popup_list_window_item_icon);
            viewHolder.title = (TextView) itemView.findViewById(R.id.popup_list_window_item_title);

            LinearLayout content = itemView.findViewById(R.id.content);

            viewHolder.redDot = (COUIHintRedDot) itemView.findViewById(R.id.red_dot);

            viewHolder.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            if (viewHolder.checkBox != null) {
                viewHolder.checkBox.setAccessibilityDelegate(accessibilityDelegate);
                viewHolder.checkBox.setBackground(null);
            }
            // The else branch relies on every recycled convertView having been created here with
            // this tag.
            itemView.setTag(viewHolder);
        } else {
            itemView = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Example with windowItemMinHeight 48, paddingVertical 8 and itemPaddingTopBottom 12: a
        // lone row gets minimum height 64 and 20 px top and bottom; a first row gets 56 with 20 on
        // top and 12 below; a last row the reverse; middle rows 48 with 12 on each side.
        if (getCount() == 1) {
            itemView.setMinimumHeight(windowItemMinHeight + (paddingVertical * 2));
            itemView.setPadding(
                0,
                itemPaddingTopBottom + paddingVertical,
                0,
                itemPaddingTopBottom + paddingVertical
            );
        } else if (position == 0) {
            itemView.setMinimumHeight(windowItemMinHeight + paddingVertical);
            itemView.setPadding(
                0,
                itemPaddingTopBottom + paddingVertical,
                0,
                itemPaddingTopBottom
            );
        } else if (position == getCount() - 1) {
            itemView.setMinimumHeight(windowItemMinHeight + paddingVertical);
            itemView.setPadding(
                0,
                itemPaddingTopBottom,
                0,
                itemPaddingTopBottom + paddingVertical
            );
        } else {
            itemView.setMinimumHeight(windowItemMinHeight);
            itemView.setPadding(
                0,
                itemPaddingTopBottom,
                0,
                itemPaddingTopBottom
            );
        }
        PopupListItem item = this.items.get(position);
        // This one flag enables the row, its title and its checkbox.
        boolean enabled = item.c;
        itemView.setEnabled(enabled);

        COUIHintRedDot redDot = viewHolder.redDot;
        redDot.setPointNumber(item.f);
        int redDotValue = item.f;
        // -1 hides the red dot, 0 shows a plain dot, other values show a number
        if (redDotValue != -1) {
            if (redDotValue == 0) {
                redDot.setPointMode(1);
                redDot.setVisibility(View.VISIBLE);
            } else {
                redDot.setPointMode(2);
                redDot.setVisibility(View.VISIBLE);
            }
        } else {
            redDot.setPointMode(0);
        }

        ImageView iconView = viewHolder.icon;
        // The cast requires the title's parent in the row layout to be a LinearLayout.
        ViewGroup.MarginLayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.title.getLayoutParams();
        if (item.a == null) {
            iconView.setVisibility(View.GONE);
            layoutParams.setMarginStart(this.titleMarginNoIcon);
            // The title keeps an end margin only when neither a badge nor a checkbox follows it;
            // otherwise the end margin is zero.
            if (item.f == -1 && !item.d){
                layoutParams.setMarginEnd(this.titleMarginNoIcon);
            } else {
                layoutParams.setMarginEnd(0);
            }
        } else {
            iconView.setVisibility(View.VISIBLE);
            layoutParams.setMarginStart(this.titleMarginLeft);
            if (item.f == -1 && !item.d){
                layoutParams.setMarginEnd(this.titleMarginRight);
            } else {
                layoutParams.setMarginEnd(0);
            }

            Drawable drawable = item.a;
            if(drawable == null) {
                drawable = this.context.getResources().getDrawable(0);
            }
            iconView.setImageDrawable(drawable);
        }
        viewHolder.title.setLayoutParams(layoutParams);

        viewHolder.title.setEnabled(enabled);
        // The text appearance is applied before the explicit color and size, so those two override
        // what the style sets.
        viewHolder.title.setTextAppearance(R.style.couiTextAppearanceHeadline6);
        viewHolder.title.setText(item.b);
        viewHolder.title.setTextColor(this.textColor);
        viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                COUIChangeTextUtil.c(this.titleTextSize, this.fontScale, 5));

        // The row layout's root must be a LinearLayout for this cast.
        LinearLayout rowLayout = (LinearLayout) itemView;
        CheckBox checkBox = viewHolder.checkBox;
        TextView titleView = viewHolder.title;

        if (item.d) {
            // The width is written only when it differs, which avoids a layout request on every
            // bind.
            if (rowLayout.getMinimumWidth() != minWidthWithCheckbox) {
                rowLayout.setMinimumWidth(minWidthWithCheckbox);
            }
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(item.e);
            checkBox.setEnabled(enabled);
            // A checked row overrides the color set above; unchecked rows return to textColor
            // because it is reapplied on every bind.
            if (item.e) {
                titleView.setTextColor(selectedTextColor);
            }
        } else {
            // Only a width equal to the checkbox minimum is cleared, so a row recycled from a
            // checkbox row loses it while other minimum widths stay.
            if (rowLayout.getMinimumWidth() == minWidthWithCheckbox) {
                rowLayout.setMinimumWidth(0);
            }
            checkBox.setVisibility(View.GONE);
        }
            return itemView;
    }
}
