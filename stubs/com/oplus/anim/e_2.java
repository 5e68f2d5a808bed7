// Stands in for the animation library's parse result (com.airbnb.lottie LottieResult): a is the
// value, null when parsing failed.
package com.oplus.anim;

public final class e_2<T> {
    public final T a;
    public final Throwable exception;

    public e_2(T value, Throwable exception) {
        this.a = value;
        this.exception = exception;
    }
}
