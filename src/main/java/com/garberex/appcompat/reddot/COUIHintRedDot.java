/*
 * Sizes and draws the dot from a 10dp text size. onMeasure sets the height from the mode and
 * widens it for numbers; onDraw fills a pill the size of the view and centres the number in it.
 */
package com.garberex.appcompat.reddot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.oplus.nas.R;

/** Hint dot: mode 0 draws nothing, 1 a solid red dot, 2 the number in white on red. */
public class COUIHintRedDot extends View {
    public int pointMode;
    public int pointNumber;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public COUIHintRedDot(Context context) {
        this(context, null);
    }

    public COUIHintRedDot(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getResources().getDisplayMetrics().density * 10);
    }

    public void setPointMode(int mode) {
        pointMode = mode;
        // A mode change alters the size, so it requests layout. A number change only redraws, so a
        // longer number keeps the old width until the next layout pass.
        requestLayout();
        invalidate();
    }

    public void setPointNumber(int number) {
        pointNumber = number;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 the text size is 20px, so mode 1 gives a 12px dot and mode 2 a badge 32px
        // high.
        int d = pointMode == 0 ? 0 : (int) (paint.getTextSize() * (pointMode == 1 ? 0.6f : 1.6f));
        // In mode 2 the width is the text width plus half the height, never less than the height,
        // so a single digit gives a circle.
        int w = pointMode == 2 ? Math.max(d, (int) paint.measureText(String.valueOf(pointNumber)) + d / 2) : d;
        setMeasuredDimension(w, d);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pointMode == 0) {
            return;
        }
        float h = getHeight();
        paint.setColor(getResources().getColor(R.color.coui_red_dot, null));
        // A corner radius of half the height makes both ends round.
        canvas.drawRoundRect(0, 0, getWidth(), h, h / 2, h / 2, paint);
        if (pointMode == 2) {
            paint.setColor(Color.WHITE);
            // Shifting the baseline by half of descent plus ascent centres the glyphs vertically.
            canvas.drawText(String.valueOf(pointNumber), getWidth() / 2f,
                    h / 2 - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
