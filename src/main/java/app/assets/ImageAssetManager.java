/*
 * Holds image assets keyed by id, the images folder and the context of the View callback, and
 * swaps an asset's bitmap under one class-wide lock.
 */
package app.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.oplus.anim.ImageAsset;
import com.oplus.anim.ImageDelegate;

import java.util.HashMap;
import java.util.Map;

import l3.d_2;

public final class ImageAssetManager {
    public static final Object BITMAP_LOCK = new Object();

    public final Map<String, ImageAsset> imageAssets;
    public final Context context;
    public final String imagesFolder;
    public ImageDelegate delegate;


    public ImageAssetManager(Drawable.Callback callback, String imagesFolder, ImageDelegate delegate, Map<String, ImageAsset> imageAssets) {
        // Appends a slash unless the folder is empty, null or already ends in one, so "img"
        // becomes "img/".
        if (TextUtils.isEmpty(imagesFolder) || imagesFolder.charAt(imagesFolder.length() - 1) == '/') {
            this.imagesFolder = imagesFolder;
        } else {
            this.imagesFolder = imagesFolder + '/';
        }
        // Without a View callback the manager gets a new empty map, a null context and no
        // delegate.
        if (!(callback instanceof View)) {
            d_2.b();
            this.imageAssets = new HashMap();
            this.context = null;
            return;
        }
        this.context = ((View) callback).getContext();
        this.imageAssets = imageAssets;
        this.delegate = delegate;
    }

    /**
     * The key must be present in imageAssets, because a missing key makes asset null; the old
     * bitmap is recycled only when it is cleared with null, not when it is replaced.
     */
    public final Bitmap updateBitmap(String key, Bitmap bitmap) {
        synchronized(BITMAP_LOCK) {
            d_2.b();
            ImageAsset asset = this.imageAssets.get(key);
            Bitmap previous = asset.bitmap;
            if(previous != null && bitmap == null) {
                previous.recycle();
            }

            asset.bitmap = bitmap;
        }

        return bitmap;
    }
    
}
