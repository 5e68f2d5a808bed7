/*
 * Maps the checked state to a number. getState gives 2 when checked and 0 otherwise, while
 * setState checks only for 2, so 1 or any other value unchecks.
 */
package com.garberex.appcompat.checkbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.oplus.nas.R;

/** CheckBox with a numeric state: 0 unchecked, 2 checked, always equal to isChecked(). */
public class COUICheckBox extends CheckBox {
    public COUICheckBox(Context context) {
        this(context, null);
    }

    public COUICheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(R.drawable.coui_checkbox_button);
    }

    public int getState() {
        return isChecked() ? 2 : 0;
    }

    public void setState(int state) {
        setChecked(state == 2);
    }
}
