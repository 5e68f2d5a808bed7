/*
 * Forwards a chip's checked-state change to the two listeners the chip stores privately. Each
 * listener is read by reflection on every event, so later reassignments are seen. The internal
 * listener runs first and receives the chip itself; the public one then receives the button that
 * fired the event.
 */
package app.chip.listener;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;
import com.google.android.material.internal.MaterialCheckable;

import java.lang.reflect.Field;

public final class ChipCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final Chip chip;

    public ChipCheckedListener(Chip chip) {
        this.chip = chip;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // A null field value means no listener is set, so that step is skipped rather than
        // failing.
        MaterialCheckable.OnCheckedChangeListener<Chip> internalListener = field(chip, "onCheckedChangeListenerInternal");
        if (internalListener != null) {
            internalListener.onCheckedChanged(chip, isChecked);
        }
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = field(chip, "onCheckedChangeListener");
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(compoundButton, isChecked);
        }
    }

    // The chip keeps both listeners in private fields.
    @SuppressWarnings("unchecked")
    private static <T> T field(Chip chip, String name) {
        try {
            Field field = Chip.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(chip);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field surfaces as an unchecked IllegalStateException on every
            // checked change.
            throw new IllegalStateException(e);
        }
    }
}
