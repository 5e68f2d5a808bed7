// Stands in for the animation library's context holder: a is the Context.
package com.oplus.anim;

import android.content.Context;

public final class s_2 {
    public final Context a;

    public s_2(Context a) {
        this.a = a;
    }
}
