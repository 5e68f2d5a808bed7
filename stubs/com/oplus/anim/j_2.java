// Stands in for the animation library's composition factory (com.airbnb.lottie
// LottieCompositionFactory): f parses a zip stream, c a JSON stream.
package com.oplus.anim;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieResult;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

public final class j_2 {
    public static e_2<a_2> f(ZipInputStream stream, String cacheKey) {
        return wrap(LottieCompositionFactory.fromZipStreamSync(stream, cacheKey));
    }

    public static e_2<a_2> c(InputStream stream, String cacheKey) {
        return wrap(LottieCompositionFactory.fromJsonInputStreamSync(stream, cacheKey));
    }

    private static e_2<a_2> wrap(LottieResult<LottieComposition> result) {
        LottieComposition value = result.getValue();
        return new e_2<>(value == null ? null : new a_2(value), result.getException());
    }
}
