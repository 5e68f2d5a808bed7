/*
 * Builds press feedback for a floating button. Pressing shrinks it to 90% over 200 ms, and
 * releasing grows it back to full size over 340 ms; one shared ease interpolator drives both. The
 * two touch animations scale around the view's centre, keep their end state once finished, and
 * hold the view only weakly, which lets COUIFloatingButtonTouchAnimation tint its background on
 * each frame.
 */
package com.garberex.appcompat.floatingactionbutton;

import android.animation.ValueAnimator;
import android.view.View;

import com.garberex.appcompat.animation.COUIMoveEaseInterpolator;

import java.lang.ref.WeakReference;

public class COUIFABPressFeedbackUtil {
    public static final COUIMoveEaseInterpolator moveEaseInterpolator = new COUIMoveEaseInterpolator();

    /**
     * Returns a bare animator of the scale value from 1.0 to 0.9 for callers that apply it
     * themselves; unlike the other two builders, it needs no view.
     */
    public static ValueAnimator createPressAnimator() {
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.9f);
        animator.setDuration(200L);
        animator.setInterpolator(moveEaseInterpolator);
        return animator;
    }

    public static COUIFloatingButtonTouchAnimation createPressDownAnimation(View view) {
        if (view == null) {
            throw new IllegalArgumentException("The given view is empty. Please provide a valid view.");
        }
        COUIFloatingButtonTouchAnimation animation = new COUIFloatingButtonTouchAnimation(1.0f, 0.9f, view.getWidth() / 2.0f, view.getHeight() / 2.0f);
        animation.setDuration(200L);
        animation.setFillAfter(true);
        animation.setInterpolator(moveEaseInterpolator);
        // Without this reference the animation only scales, because the tint step needs a target
        // view.
        animation.targetView = new WeakReference<>(view);
        return animation;
    }

    /**
     * Releases from fromScale back to 1.0 over 340 ms, slower than the 200 ms press. Throws on a
     * null view.
     */
    public static COUIFloatingButtonTouchAnimation createPressUpAnimation(View view, float fromScale) {
        if (view == null) {
            throw new IllegalArgumentException("The given view is empty. Please provide a valid view.");
        }
        COUIFloatingButtonTouchAnimation animation = new COUIFloatingButtonTouchAnimation(fromScale, 1.0f, view.getWidth() / 2.0f, view.getHeight() / 2.0f);
        animation.setDuration(340L);
        animation.setFillAfter(true);
        animation.setInterpolator(moveEaseInterpolator);
        animation.targetView = new WeakReference<>(view);
        return animation;
    }
}
