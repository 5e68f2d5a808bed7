package com.garberex.appcompat.textutil;

public class COUIChangeTextUtil {
    /** Largest font scale honoured at each level 0..5. */
    public static final float[] SCALE_CAPS = {1.0f, 1.0f, 1.15f, 1.25f, 1.45f, 1.65f};

    /** Text size with the font scale capped for the level: size / fontScale * cap past the cap. */
    public static float c(float size, float fontScale, int level) {
        float cap = SCALE_CAPS[Math.max(0, Math.min(level, SCALE_CAPS.length - 1))];
        return fontScale > cap ? size / fontScale * cap : size;
    }
}
