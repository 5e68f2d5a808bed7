/*
 * Robolectric tests for small appcompat helpers: physical animation offsets, an animation listener
 * adapter, card list backgrounds, clickable span colour, theme colour and orientation lookups,
 * floating button press feedback and list touch mode. All of them use the application context as
 * built by Robolectric, adjusted in place where a test needs a theme or qualifier.
 */
package com.garberex.appcompat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;

import androidx.core.graphics.ColorUtils;

import com.garberex.appcompat.animation.COUIAnimationListenerAdapter;
import com.garberex.appcompat.animation.COUIPhysicalAnimationUtil;
import com.garberex.appcompat.cardlist.COUICardListHelper;
import com.garberex.appcompat.cardlist.COUICardListSelectedItemLayout;
import com.garberex.appcompat.clickablespan.COUIClickableSpan;
import com.garberex.appcompat.contextutil.COUIContextUtil;
import com.garberex.appcompat.floatingactionbutton.COUIFABPressFeedbackUtil;
import com.garberex.appcompat.floatingactionbutton.COUIFloatingButtonTouchAnimation;
import com.garberex.appcompat.list.AbsListViewNative;
import com.garberex.appcompat.orientationutil.COUIOrientationUtil;
import com.oplus.nas.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControlUtilTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void edgeAndSpringOffsets() {
        // With the same first and third arguments, a second argument of 50 gives an edge offset of
        // 30 and one of 400 gives none.
        assertEquals(30, COUIPhysicalAnimationUtil.computeEdgeOffset(100, 50, 200));
        assertEquals(0, COUIPhysicalAnimationUtil.computeEdgeOffset(100, 400, 200));
        // Zero velocity leaves the start value of 10 unchanged; a velocity of one million either
        // way moves it by the same 373.
        assertEquals(10, COUIPhysicalAnimationUtil.computeSpringOffset(10, 0, 1000));
        assertEquals(10 + 373, COUIPhysicalAnimationUtil.computeSpringOffset(10, 1_000_000, 1000));
        assertEquals(10 - 373, COUIPhysicalAnimationUtil.computeSpringOffset(10, -1_000_000, 1000));
    }

    @Test
    public void listenerAdapterNeedsOnlyStart() {
        int[] starts = {0};
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setAnimationListener(new COUIAnimationListenerAdapter() {
            @Override public void onAnimationStart(Animation a) { starts[0]++; }
        });
        animation.start();
        animation.getTransformation(0, new Transformation());
        animation.getTransformation(1000, new Transformation());
        assertEquals(1, starts[0]);
    }

    @Test
    public void cardListHelperSetsPositionBackgroundOfCardRowsOnly() {
        COUICardListSelectedItemLayout row = new COUICardListSelectedItemLayout(ctx);
        // Position 3 on a card row selects the last-in-group background resource; a plain View
        // gets no background at all.
        COUICardListHelper.applyPositionInGroup(row, 3);
        assertEquals(R.drawable.coui_card_list_bg_last, shadowOf(row.getBackground()).getCreatedFromResId());
        View other = new View(ctx);
        COUICardListHelper.applyPositionInGroup(other, 3);
        assertNull(other.getBackground());
    }

    @Test
    public void clickableSpanColoursByDrawableState() {
        // The span resolves textColor against the paint's drawableState: pressed gives red, and an
        // empty state matches no entry and leaves colour 0.
        COUIClickableSpan span = new COUIClickableSpan();
        span.textColor = new ColorStateList(new int[][] {{android.R.attr.state_pressed}}, new int[] {Color.RED});
        TextPaint paint = new TextPaint();
        paint.drawableState = new int[] {android.R.attr.state_pressed};
        span.updateDrawState(paint);
        assertEquals(Color.RED, paint.getColor());
        paint.drawableState = new int[0];
        span.updateDrawState(paint);
        assertEquals(0, paint.getColor());
    }

    @Test
    public void themeColorAndOrientation() {
        // Material Light supplies colorAccent, so getThemeColor returns its resolved data; an
        // attribute the theme lacks returns the default 7.
        ctx.setTheme(android.R.style.Theme_Material_Light);
        TypedValue value = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        assertEquals(value.data, COUIContextUtil.getThemeColor(ctx, android.R.attr.colorAccent, 7));
        assertEquals(7, COUIContextUtil.getThemeColor(ctx, R.attr.couiColorPrimaryTextOnPopup, 7));
        // Orientation follows the Configuration codes: 1 for portrait by default, 2 after the land
        // qualifier is added.
        assertEquals(1, COUIOrientationUtil.getScreenOrientation(ctx));
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(2, COUIOrientationUtil.getScreenOrientation(ctx));
    }

    @Test
    public void fabPressDarkensTintAndReleaseRestoresIt() {
        // The press animator runs 200 ms and ends at 0.9; a null view is rejected with
        // IllegalArgumentException.
        ValueAnimator press = COUIFABPressFeedbackUtil.createPressAnimator();
        assertEquals(200, press.getDuration());
        press.setCurrentFraction(1f);
        assertEquals(0.9f, (Float) press.getAnimatedValue(), 0.0001f);
        assertThrows(IllegalArgumentException.class, () -> COUIFABPressFeedbackUtil.createPressDownAnimation(null));

        View fab = new View(ctx);
        int base = Color.rgb(40, 120, 200);
        fab.setBackground(new ColorDrawable(base));
        // Press down on a ColorDrawable background lasts 200 ms, keeps its end state, and at full
        // progress scales HSL lightness to about 0.8 of the base.
        COUIFloatingButtonTouchAnimation down = COUIFABPressFeedbackUtil.createPressDownAnimation(fab);
        assertEquals(200, down.getDuration());
        assertTrue(down.getFillAfter());
        down.applyTransformation(1f, new Transformation());
        assertEquals(0.8f, lightness(down.getBackgroundColor()) / lightness(base), 0.02f);
        // Press up from 0.9 lasts 340 ms, starts darker than the base and returns to its lightness
        // at the end.
        COUIFloatingButtonTouchAnimation up = COUIFABPressFeedbackUtil.createPressUpAnimation(fab, 0.9f);
        assertEquals(340, up.getDuration());
        up.applyTransformation(0f, new Transformation());
        assertTrue(lightness(up.getBackgroundColor()) < lightness(base));
        up.applyTransformation(1f, new Transformation());
        assertEquals(lightness(base), lightness(up.getBackgroundColor()), 0.01f);
    }

    /**
     * HSL lightness of a colour, from 0 to 1, so tints can be compared apart from hue.
     */
    private static float lightness(int color) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        return hsl[2];
    }

    @Test
    public void touchModeSetThroughPlatformWrapper() {
        ListView list = new ListView(ctx);
        // The compat call leaves the private mTouchMode field at 0, read back through reflection.
        AbsListViewNative.setTouchModeCompat(list);
        assertEquals(0, (int) ReflectionHelpers.getField(list, "mTouchMode"));
    }
}
