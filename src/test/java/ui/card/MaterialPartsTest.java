/*
 * Compares the app's ElevationOverlayProvider with Material's at elevation 8, and checks the order
 * in which ChipCheckedListener forwards a check change to a chip's two listeners.
 */
package ui.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.CheckBox;

import app.chip.listener.ChipCheckedListener;
import app.elevation.ElevationOverlayProvider;

import com.google.android.material.chip.Chip;
import com.oplus.nas.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MaterialPartsTest {
    final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents);

    @Test
    public void overlayMatchesMaterialOnSurfaceOnly() {
        ElevationOverlayProvider ours = new ElevationOverlayProvider(context);
        com.google.android.material.elevation.ElevationOverlayProvider material =
                new com.google.android.material.elevation.ElevationOverlayProvider(context);
        int surface = ours.surfaceColor;
        // Keeps only the top alpha bit, so an opaque surface becomes alpha 0x80.
        int translucent = surface & 0x80ffffff;
        for (int color : new int[]{surface, translucent, 0xff123456}) {
            assertEquals(material.compositeOverlayIfNeeded(color, 8.0f), ours.applyElevationOverlay(color, 8.0f));
        }
        // Only the surface color is tinted; the unrelated opaque color comes back unchanged.
        assertNotEquals(surface, ours.applyElevationOverlay(surface, 8.0f));
        assertEquals(0xff123456, ours.applyElevationOverlay(0xff123456, 8.0f));
    }

    @Test
    public void chipListenersGetChipThenButton() {
        Chip chip = new Chip(context);
        CheckBox button = new CheckBox(context);
        List<Object> calls = new ArrayList<>();
        ChipCheckedListener listener = new ChipCheckedListener(chip);
        // Called before any listener is set, it records nothing and must not throw.
        listener.onCheckedChanged(button, true);
        chip.setInternalOnCheckedChangeListener((c, checked) -> calls.add(c));
        chip.setOnCheckedChangeListener((b, checked) -> calls.add(b));
        listener.onCheckedChanged(button, true);
        // The internal listener receives the chip before the public listener receives the button.
        assertEquals(List.of(chip, button), calls);
    }
}
