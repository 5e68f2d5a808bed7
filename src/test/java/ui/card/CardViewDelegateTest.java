/*
 * Exercises CardViewDelegate on a MaterialCardView with the Material light theme: corner padding
 * derived from the shape, placement and visibility of the checked icon in the clickable
 * foreground, and how inset drawables wrap the card's background and foreground. Every test gets a
 * new card and delegate, with the ripple color already set by the instance initializer.
 */
package ui.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ContextThemeWrapper;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.oplus.nas.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import shape.ShapeModel;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CardViewDelegateTest {
    final MaterialCardView card = new MaterialCardView(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light));
    final CardViewDelegate delegate = new CardViewDelegate(card, null);
    {
        // A fixed translucent ripple color is given to the delegate before any test body runs.
        delegate.rippleColor = ColorStateList.valueOf(0x20000000);
    }

    void corners(int family, float size) {
        delegate.setShapeAppearanceModel(new ShapeModel(ShapeAppearanceModel.builder().setAllCorners(family, size).build()));
    }

    @Test
    public void cornerPaddingAndContentPaddingFollowTheShape() {
        corners(CornerFamily.ROUNDED, 10.0f);
        // For rounded corners the padding is (1 - cos 45°) times the radius: 0.293 × 10 ≈ 2.93.
        assertEquals(2.93f, delegate.calculateCornerPadding(), 0.01f);
        delegate.contentPadding.set(5, 6, 7, 8);
        delegate.updateContentPadding();
        // With rounded corners the left padding stays at the content padding of 5.
        assertEquals(5, card.getPaddingLeft());
        corners(CornerFamily.CUT, 8.0f);
        // A cut corner of size 8 gives half its size, 4.
        assertEquals(4.0f, delegate.calculateCornerPadding(), 0.0f);
        delegate.updateContentPadding();
        // Now 4 is added to each side: left 5 + 4 = 9, bottom 8 + 4 = 12.
        assertEquals(9, card.getPaddingLeft());
        assertEquals(12, card.getPaddingBottom());
    }

    @Test
    public void checkedIconSitsAtTheEndMirroredForRtlAndShowsOnlyWhenChecked() {
        delegate.checkedIconSize = 24;
        delegate.checkedIconMargin = 16;
        delegate.gravity = Gravity.END | Gravity.TOP;
        LayerDrawable layer = (LayerDrawable) delegate.getClickableForeground();
        Drawable icon = new ColorDrawable(0xff00ff00);
        delegate.setCheckedIcon(icon);
        assertSame(delegate.checkedIcon, layer.findDrawableByLayerId(R.id.mtrl_card_checked_layer_id));
        // While the card is unchecked the icon is fully transparent.
        assertEquals(0, delegate.checkedIcon.getAlpha());
        delegate.updateCheckedIconInsets(200, 100);
        // The icon is layer 2; for a 200 by 100 card with END and TOP gravity its left inset is
        // 200 - 16 - 24 = 160, its right inset is the margin 16, and its bottom inset is 100 - 16
        // - 24 = 60.
        assertEquals(160, layer.getLayerInsetLeft(2));
        assertEquals(16, layer.getLayerInsetRight(2));
        assertEquals(60, layer.getLayerInsetBottom(2));
        // Layout direction only becomes RTL when the application declares RTL support, so the flag
        // is set first; the icon then sits 16 from the left edge.
        card.getContext().getApplicationInfo().flags |= ApplicationInfo.FLAG_SUPPORTS_RTL;
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        delegate.updateCheckedIconInsets(200, 100);
        assertEquals(16, layer.getLayerInsetLeft(2));
        card.setCheckable(true);
        card.setChecked(true);
        delegate.setCheckedIcon(icon);
        // Once the card is checkable and checked, setting the icon again makes it fully opaque.
        assertEquals(255, delegate.checkedIcon.getAlpha());
    }

    @Test
    public void insetsKeepABackgroundSetFromOutside() {
        delegate.foregroundDrawable = delegate.getClickableForeground();
        delegate.updateInsets();
        assertTrue(card.getBackground() instanceof CardInsetDrawable);
        assertTrue(card.getForeground() instanceof CardInsetDrawable);
        Drawable outside = card.getBackground();
        // With hasBackground set, the next updateInsets leaves the card's current background in
        // place, and that background still wraps a separate drawable.
        delegate.hasBackground = true;
        delegate.updateInsets();
        assertSame(outside, card.getBackground());
        assertNotSame(outside, ((CardInsetDrawable) outside).getDrawable());
    }
}
