/*
 * Transition that animates a TextView's scale between captured start and end states. Both capture
 * hooks store scaleX under "android:textscale:scale". createAnimator builds a float ValueAnimator
 * between the two values, and a ScaleUpdateListener applies each frame to the end view.
 */
package com.garberex.appcompat.bottomnavigation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class COUITextScale extends Transition {
    @Override
    public final Animator createAnimator(ViewGroup sceneRoot,
                                   TransitionValues startValues, TransitionValues endValues) {
        ValueAnimator valueAnimator = null;
        // Returns null when either side is missing, either view is not a TextView, or the scales
        // are equal. For example, 1.0 to 1.0 yields no animator.
        if (!(startValues == null || endValues == null)) {
            if (!(startValues.view instanceof TextView) || !(endValues.view instanceof TextView)) {
                return null;
            }
            TextView textView = (TextView) endValues.view;
            final Map<String, Object> startMap = startValues.values;
            final Map<String, Object> endMap = endValues.values;
            float endScale = 1.0f;
            // A missing key defaults to 1.0, the unscaled size.
            float startScale = startMap.get("android:textscale:scale") != null ? (Float) startMap.get("android:textscale:scale") : 1.0f;
            if (endMap.get("android:textscale:scale") != null) {
                endScale = (Float) endMap.get("android:textscale:scale");
            }
            if (!(startScale == endScale)) {
                valueAnimator = ValueAnimator.ofFloat(startScale, endScale);
                valueAnimator.addUpdateListener(new ScaleUpdateListener(textView));
            }
        }
        return valueAnimator;
    }

    @Override
    public final void captureEndValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public final void captureStartValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    public final void captureValues(TransitionValues transitionValues) {
        View view = transitionValues.view;
        // Only scaleX is recorded, and the listener later applies that one value to both axes.
        if (view instanceof TextView) {
            transitionValues.values.put("android:textscale:scale", Float.valueOf(((TextView) view).getScaleX()));
        }
    }
}
