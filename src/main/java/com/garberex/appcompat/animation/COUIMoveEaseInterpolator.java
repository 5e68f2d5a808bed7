package com.garberex.appcompat.animation;

import android.view.animation.PathInterpolator;

/** Ease curve for moves: quick start, long gentle settle. */
public class COUIMoveEaseInterpolator extends PathInterpolator {
    public COUIMoveEaseInterpolator() {
        super(0.3f, 0f, 0.1f, 1f);
    }
}
