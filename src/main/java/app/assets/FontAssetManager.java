/*
 * Gets the AssetManager from the context of the View passed as the drawable callback, and keeps
 * font maps, a font pool and a default ".ttf" extension next to it.
 */
package app.assets;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.HashMap;

import l3.d_2;

public final class FontAssetManager {
    public final AssetManager assets;
    public final HashMap fontFamilies = new HashMap();
    public final HashMap fontTypefaces = new HashMap();
    public final e.a_2 fontPool = new e.a_2(1);
    public String fontExtension = ".ttf";

    public FontAssetManager(Drawable.Callback callback) {
        // Any callback that is not a View, null included, leaves assets null.
        if (!(callback instanceof View)) {
            d_2.b();
            this.assets = null;
            return;
        }
        this.assets = ((View) callback).getContext().getAssets();
    }    
}
