// Stands in for the animation library's composition under the name these files use; the work is
// the served animation library's (com.airbnb.lottie LottieComposition).
package com.oplus.anim;

import com.airbnb.lottie.LottieComposition;

public final class a_2 {
    public final LottieComposition composition;

    public a_2(LottieComposition composition) {
        this.composition = composition;
    }
}
