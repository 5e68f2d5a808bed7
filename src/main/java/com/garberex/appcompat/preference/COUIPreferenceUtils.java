/*
 * Static helpers that bind a preference row's optional views inside a PreferenceViewHolder.
 * updateWidgets shows or hides the jump arrow, status text and assignment text depending on
 * whether content was given, and keeps the image container in step with the icon. applyIconBorder
 * sets border, corner radius and type on a COUIRoundImageView icon. setupSummaryLinks makes links
 * in the summary clickable and drives the summary's pressed state. Each helper looks up views by
 * id and skips any that the row layout does not contain.
 */
package com.garberex.appcompat.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.garberex.appcompat.imageview.COUIRoundImageView;
import com.oplus.nas.R;

public class COUIPreferenceUtils {

    /**
     * @param holder ViewHolder for RecyclerView.
     * @param jumpWidgetDrawable The {@link Drawable} for jump widget.
     * @param status The txt for status.
     * @param assignment The txt for assignment.
     */
    public static void updateWidgets(PreferenceViewHolder holder, Drawable jumpWidgetDrawable,
                                     CharSequence status, CharSequence assignment) {
        ImageView jumpView = (ImageView) holder.findViewById(R.id.coui_preference_widget_jump);
        if (jumpView != null) {
            if (jumpWidgetDrawable != null) {
                jumpView.setImageDrawable(jumpWidgetDrawable);
                jumpView.setVisibility(View.VISIBLE);
            } else {
                jumpView.setVisibility(View.GONE);
            }
        }

        // The image container copies the icon's visibility, so a hidden or gone icon leaves no
        // empty frame; when there is no icon view at all, the container is removed.
        View icon = holder.findViewById(android.R.id.icon);
        View imgLayout = holder.findViewById(R.id.img_layout);
        if (null != imgLayout) {
            if (icon != null) {
                imgLayout.setVisibility(icon.getVisibility());
            } else {
                imgLayout.setVisibility(View.GONE);
            }
        }

        TextView statusView = (TextView) holder.findViewById(R.id.coui_statusText1);
        if (statusView != null) {
            // TextUtils.isEmpty treats null and zero-length text alike, so either one hides the
            // status view.
            if (!TextUtils.isEmpty(status)) {
                statusView.setText(status);
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusView.setVisibility(View.GONE);
            }
        }

        TextView assignmentView = (TextView) holder.findViewById(R.id.assignment);
        if (assignmentView != null) {
            if (!TextUtils.isEmpty(assignment)) {
                assignmentView.setText(assignment);
                assignmentView.setVisibility(View.VISIBLE);
            } else {
                assignmentView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param holder ViewHolder for RecyclerView.
     * @param context The Context of the application environment.
     * @param rectRadius Rectangle rounded radius.
     * @param hasBorder {@code true} if there is a border, {@code false} on the contrary.
     * @param type The type of bitmap.
     */
    public static void applyIconBorder(PreferenceViewHolder holder, Context context, int rectRadius, boolean hasBorder, int type) {
        View icon = holder.findViewById(android.R.id.icon);
        // Any other icon type is left untouched, and none of the settings below are applied.
        if (null != icon && icon instanceof COUIRoundImageView) {
            COUIRoundImageView roundImageView = (COUIRoundImageView) icon;
            Drawable drawable = roundImageView.getDrawable();
            // A radius of 14 is replaced by one derived from the icon height, clamped to the min/max radius
            if ((null != drawable) && (rectRadius == 14)) {
                // Integer division: a 100 px tall drawable gives 16, which is then raised to the
                // minimum or lowered to the maximum radius if it falls outside them; with no
                // drawable, 14 is used as given.
                rectRadius = drawable.getIntrinsicHeight() / 6;
                if (rectRadius < context.getResources().getDimensionPixelOffset(
                    R.dimen.coui_preference_icon_min_radius)) {
                    rectRadius = context.getResources().getDimensionPixelOffset(
                        R.dimen.coui_preference_icon_min_radius);
                } else if (rectRadius > context.getResources().getDimensionPixelOffset(
                    R.dimen.coui_preference_icon_max_radius)) {
                    rectRadius = context.getResources().getDimensionPixelOffset(
                        R.dimen.coui_preference_icon_max_radius);
                }
            }
            roundImageView.setHasBorder(hasBorder);
            roundImageView.setBorderRectRadius(rectRadius);
            roundImageView.setType(type);
        }
    }

    public static void setupSummaryLinks(Context context, PreferenceViewHolder holder) {
        final TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        if (null != summary) {
            // A transparent highlight keeps the selection over a tapped link from being painted.
            summary.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
            summary.setMovementMethod(LinkMovementMethod.getInstance());
            summary.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int actionMasked = event.getActionMasked();
                    // A touch counts as inside only when its character offset lies strictly
                    // between selection start and end; an empty selection always counts as
                    // outside.
                    int start = summary.getSelectionStart();
                    int end = summary.getSelectionEnd();
                    float x = event.getX();
                    float y = event.getY();

                    int off = summary.getOffsetForPosition(x, y);
                    boolean isOutOfBound = true;
                    if (!(start == end || off <= start || off >= end)) {
                        isOutOfBound = false;
                    }
                    switch (actionMasked) {
                        case MotionEvent.ACTION_DOWN:
                            // Touches outside leave the pressed state alone, so only a press
                            // within the selected span shows as pressed.
                            if (isOutOfBound) {
                                break;
                            }
                            summary.setPressed(true);
                            summary.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            summary.setPressed(false);
                            // After release the redraw is posted 70 ms later rather than done at
                            // once.
                            summary.postInvalidateDelayed(70);
                            break;
                    }
                    // Returning false lets the TextView and its LinkMovementMethod still handle
                    // the event, so the link click itself happens there.
                    return false;
                }
            });
        }
    }

}
