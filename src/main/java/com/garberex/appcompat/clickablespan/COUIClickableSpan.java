package com.garberex.appcompat.clickablespan;

import android.content.res.ColorStateList;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class COUIClickableSpan extends ClickableSpan {
    public ColorStateList textColor;

    public COUIClickableSpan() {
    }

    public interface SpannableStrClickListener {

    }

    @Override
    public final void onClick(View widget) {

    }

    /**
     * Colors the text according to the paint's current drawable state.
     *
     * @param ds the paint used to draw the text
     */
    @Override
    public final void updateDrawState(TextPaint ds) {
        // textColor must be set before drawing. When it has no entry for the current state, 0
        // (fully transparent) is used.
        ds.setColor(textColor.getColorForState(ds.drawableState, 0));
    }
}
