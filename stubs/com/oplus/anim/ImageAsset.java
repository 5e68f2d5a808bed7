// Stands in for the animation library's image asset (com.airbnb.lottie LottieImageAsset): the
// bitmap it holds.
package com.oplus.anim;

import android.graphics.Bitmap;

public final class ImageAsset {
    public Bitmap bitmap;
}
