package util;

import com.oplus.nas.R;

public class PercentWidthStyleable {
    /** Attrs of PercentWidthFrameLayout: columns, indent enabled, mode, side, width limit. */
    public static final int[] PERCENT_WIDTH_FRAME_LAYOUT = R.styleable.PercentWidthFrameLayout;
}
