/*
 * A state machine State that records whether it is active: the flag is set after the superclass
 * enter and cleared before the superclass exit.
 */
package com.oplus.nas.data.virtualdata.base;

import com.android.internal.util.State;

public class ToggleState extends State {
    public boolean mStateOn = false;

    @Override
    public void enter() {
        super.enter();

        mStateOn = true;
    }

    @Override
    public void exit() {
        mStateOn = false;

        super.exit();
    }

    public boolean isStateOn() {
        return mStateOn;
    }
}
