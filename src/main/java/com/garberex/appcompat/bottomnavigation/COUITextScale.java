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

/**
 * Animates a TextView's scale between the captured start and end values, applying it to both axes.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class COUITextScale extends Transition {
    @Override
    public final Animator createAnimator(ViewGroup viewGroup,
                                   TransitionValues transitionValues, TransitionValues transitionValues2) {
        ValueAnimator valueAnimator = null;
        // Returns null, meaning no animation, when either side is missing, either view is not a
        // TextView, or the scales are equal.
        if (!(transitionValues == null || transitionValues2 == null)) {
            if (!(transitionValues.view instanceof TextView) || !(transitionValues2.view instanceof TextView)) {
                return null;
            }
            // The animation drives the end view.
            TextView textView = (TextView) transitionValues2.view;
            final Map<String, Object> map = transitionValues.values;
            final Map<String, Object> map2 = transitionValues2.values;
            float f1 = 1.0f;
            // A missing captured value defaults to 1.0, which means unscaled.
            float f = map.get("android:textscale:scale") != null ? (Float) map.get("android:textscale:scale") : 1.0f;
            if (map2.get("android:textscale:scale") != null) {
                f1 = (Float) map2.get("android:textscale:scale");
            }
            if (!(f == f1)) {
                valueAnimator = ValueAnimator.ofFloat(new float[]{f, f1});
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

    /**
     * Only scaleX is recorded. Both axes are then set from this value, so scaleY is expected to
     * match.
     */
    public final void captureValues(TransitionValues transitionValues) {
        View view = transitionValues.view;
        if (view instanceof TextView) {
            transitionValues.values.put("android:textscale:scale", Float.valueOf(((TextView) view).getScaleX()));
        }
    }
}
