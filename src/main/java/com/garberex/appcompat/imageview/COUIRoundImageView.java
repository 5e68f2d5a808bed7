/*
 * Clips the image to a rounded rectangle, then may stroke a thin translucent black border on the
 * same outline.
 */
package com.garberex.appcompat.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView drawn clipped to a round rect (type 1) or a circle (type 0), with an optional border. */
public class COUIRoundImageView extends ImageView {
    public boolean hasBorder;
    public int borderRectRadius;
    public int type = 1;
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path clipPath = new Path();

    public COUIRoundImageView(Context context) {
        this(context, null);
    }

    public COUIRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
        borderPaint.setColor(0x1A000000);
    }

    public void setHasBorder(boolean hasBorder) {
        this.hasBorder = hasBorder;
        invalidate();
    }

    public void setBorderRectRadius(int radius) {
        this.borderRectRadius = radius;
        invalidate();
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        // For example, a 100 by 60 view of type 0 gets r = 30, a pill shape; any type other than 0
        // uses borderRectRadius.
        float r = type == 0 ? Math.min(getWidth(), getHeight()) / 2f : borderRectRadius;
        clipPath.reset();
        clipPath.addRoundRect(rect, r, r, Path.Direction.CW);
        // save and restore confine the clip to the image, so the border drawn afterwards is not
        // clipped.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (hasBorder) {
            // Insetting by half the 1px stroke keeps the whole line inside the view's bounds.
            rect.inset(0.5f, 0.5f);
            canvas.drawRoundRect(rect, r, r, borderPaint);
        }
    }
}
