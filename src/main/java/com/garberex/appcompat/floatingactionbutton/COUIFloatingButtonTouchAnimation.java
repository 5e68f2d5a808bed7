/*
 * A scale animation that also changes the lightness of its target view's background on every
 * frame, in step with the scale. The color comes from the background tint list or from a
 * ColorDrawable background. Its HSL lightness is scaled and the result is set as the background
 * tint and stored in backgroundColor. Shrinking (start above end) moves lightness from 100% to
 * 80%, and growing moves it from 80% back to 100%.
 */
package com.garberex.appcompat.floatingactionbutton;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import androidx.core.graphics.ColorUtils;

import java.lang.ref.WeakReference;

public class COUIFloatingButtonTouchAnimation extends ScaleAnimation {
    /**
     * Last tint applied; it stays 0 until a frame with a readable color has run.
     */
    public int backgroundColor;
    public final float endScale;
    public final float startScale;
    public WeakReference<View> targetView;

    public COUIFloatingButtonTouchAnimation(float fromScale, float toScale, float pivotX, float pivotY) {
        super(fromScale, toScale, fromScale, toScale, pivotX, pivotY);
        this.backgroundColor = 0;
        this.startScale = fromScale;
        this.endScale = toScale;
    }

    @Override // android.view.animation.ScaleAnimation, android.view.animation.Animation
    public final void applyTransformation(float interpolatedTime, Transformation transformation) {
        float brightnessScale;
        super.applyTransformation(interpolatedTime, transformation);
        WeakReference<View> weakReference = this.targetView;
        int color = 0;
        if (weakReference != null) {
            View view = weakReference.get();
            ColorStateList backgroundTintList = view.getBackgroundTintList();
            if (backgroundTintList != null) {
                color = backgroundTintList.getDefaultColor();
            } else if (view.getBackground() instanceof ColorDrawable) {
                color = ((ColorDrawable) view.getBackground()).getColor();
            } else {
                // Integer.MIN_VALUE marks a background whose color can't be read, and the tint
                // step is then skipped.
                color = Integer.MIN_VALUE;
            }
            if (color != Integer.MIN_VALUE) {
                float start = this.startScale;
                float end = this.endScale;
                // Darken the background while pressing down, restore it while releasing
                if (start > end) {
                    // Example: at interpolatedTime 0.5 the factor is 1 - 0.1 = 0.9, so a lightness
                    // of 0.6 becomes 0.54.
                    brightnessScale = 1.0f + interpolatedTime * -0.19999999f;
                } else {
                    // Equal start and end scales keep the factor at 1.0 and leave the lightness as
                    // it is.
                    brightnessScale = start < end ? interpolatedTime * 0.19999999f + 0.8f : 1.0f;
                }
                float[] hsl = new float[3];
                ColorUtils.colorToHSL(color, hsl);
                hsl[2] = hsl[2] * brightnessScale;
                int adjustedColor = ColorUtils.HSLToColor(hsl);
                // Rebuilds the color from the converted channels, capping red, green and blue at
                // 255.
                color = Color.argb(Color.alpha(adjustedColor), Math.min(255, Color.red(adjustedColor)), Math.min(255, Color.green(adjustedColor)), Math.min(255, Color.blue(adjustedColor)));
                this.backgroundColor = color;
                view.getBackground().setTint(color);
            }
        }
    }

    /**
     * Reports the last tint applied rather than a background color set on the Animation itself.
     */
    @Override
    public final int getBackgroundColor() {
        return this.backgroundColor;
    }
}
