/*
 * Lets subclasses implement only onAnimationStart; repeat and end are final no-ops, so subclasses
 * cannot override them.
 */
package com.garberex.appcompat.animation;

import android.view.animation.Animation;

public abstract class COUIAnimationListenerAdapter implements Animation.AnimationListener {
    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
    }
}
