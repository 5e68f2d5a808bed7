package com.garberex.appcompat.bottomnavigation;

import android.animation.ValueAnimator;
import android.widget.TextView;

/**
 * Applies each animated Float as both the X and Y scale of one TextView.
 */
public final class ScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final TextView textView;

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animated value must be a Float, as ValueAnimator.ofFloat produces; any other type
        // fails this cast.
        float scale = (Float) valueAnimator.getAnimatedValue();
        textView.setScaleX(scale);
        textView.setScaleY(scale);
    }

    public ScaleUpdateListener(TextView textView) {
        this.textView = textView;
    }
}
