package com.garberex.appcompat.bottomnavigation;

import android.animation.ValueAnimator;
import android.widget.TextView;

/**
 * Applies each animated value to X and Y alike, so the text scales uniformly.
 */
public final class ScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final TextView textView;

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        float floatValue = (Float) valueAnimator.getAnimatedValue();
        textView.setScaleX(floatValue);
        textView.setScaleY(floatValue);
    }

    public ScaleUpdateListener(TextView textView) {
        this.textView = textView;
    }
}
