// Stands in for the animation library's image delegate (com.airbnb.lottie ImageAssetDelegate).
package com.oplus.anim;

import com.airbnb.lottie.ImageAssetDelegate;

public interface ImageDelegate extends ImageAssetDelegate {
}
