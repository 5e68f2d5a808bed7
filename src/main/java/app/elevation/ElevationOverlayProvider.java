/*
 * Tints a color that matches the theme surface toward an overlay color, by an amount that grows
 * with elevation; theme attributes and display density are read once in the constructor.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Color;

import com.oplus.nas.R;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public final class ElevationOverlayProvider {
    /**
     * Math.round of 5.1 gives 5, the alpha used for the accent layer.
     */
    public static final int OVERLAY_ALPHA = (int) Math.round(5.1000000000000005d);

    public final int accentColor;
    public final int overlayColor;
    public final int surfaceColor;
    public final float displayDensity;
    public final boolean enabled;

    public ElevationOverlayProvider(Context context) {
        this.enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.overlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        this.accentColor = MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0);
        this.surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        this.displayDensity = context.getResources().getDisplayMetrics().density;
    }

    public final int applyElevationOverlay(int color, float elevation) {
        // Alpha is ignored in the match, so only colors whose RGB equals colorSurface are changed
        // and all others come back unchanged.
        if (this.enabled && (ColorUtils.setAlphaComponent(color, 255) == this.surfaceColor)) {
            float density = this.displayDensity;
            // The fraction is (4.5·ln(1 + elevation/density) + 2)/100, capped at 1; for density 2
            // and elevation 4 this gives (4.5·1.099 + 2)/100 ≈ 0.069, and zero or negative inputs
            // give 0.
            float min = ((density <= 0.0f) || (elevation <= 0.0f)) ? 0.0f : Math.min(((((float) Math.log1p(elevation / density)) * 4.5f) + 2.0f) / 100.0f, 1.0f);
            int alpha = Color.alpha(color);
            int composited = MaterialColors.layer(ColorUtils.setAlphaComponent(color, 255), this.overlayColor, min);
            int accent;
            if (min > 0.0f && (accent = this.accentColor) != 0) {
                composited = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(accent, OVERLAY_ALPHA), composited);
            }
            // Puts back the input alpha, since the layering was done on the opaque color.
            color = ColorUtils.setAlphaComponent(composited, alpha);
        }
        return color;
    }
}
