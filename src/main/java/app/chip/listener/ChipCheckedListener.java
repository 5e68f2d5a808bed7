package app.chip.listener;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;
import com.google.android.material.internal.MaterialCheckable;

/**
 * Passes a checked-state change to both listeners the wrapped chip holds. Either may be null and
 * is then skipped.
 */
public final class ChipCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final Chip chip;

    public ChipCheckedListener(Chip chip) {
        this.chip = chip;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        Chip chip = this.chip;
        // The chip-typed listener runs first and receives the chip. The second receives the button
        // that reported the change.
        MaterialCheckable.OnCheckedChangeListener<Chip> onCheckedChangeListener2 = chip.k;
        if (onCheckedChangeListener2 != null) {
            onCheckedChangeListener2.onCheckedChanged(chip, z);
        }
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = chip.j;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(compoundButton, z);
        }
    }
}
