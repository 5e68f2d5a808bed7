/*
 * Parses a flat run of floats into a colour gradient. Each stop takes four values, a position
 * followed by red, green and blue in the range 0 to 1. Any values left after the stops are read as
 * position and alpha pairs, and the alpha at each stop's position is interpolated from them.
 * stopCount sets how many stops are read. A value of -1 lets the first parse derive the count from
 * the number of values, and because that result is written back to the field, later parses reuse
 * it.
 */
package com.oplus.nas.data.virtualdata.comm;

import android.graphics.Color;
import android.graphics.PointF;

import j3.e0;

import java.util.ArrayList;
import java.util.List;

public final class GradientColorParser implements m5.h_2, e0 {

    public int stopCount;

    public GradientColorParser(int stopCount) {
        this.stopCount = stopCount;
    }

    /**
     * Leaves stopCount at 0, so c reads no colour stops and treats every value as alpha data.
     */
    public GradientColorParser() {

    }

    @Override
    public Object c(k3.b_2 jsonReader, float scale) throws k3.a_2 {
        List<Float> array = new ArrayList<>();
        // When q() returns 1, the values are read between a d() call and a matching f() call.
        // Otherwise the values are read directly.
        boolean inArray = jsonReader.q() == 1;
        if (inArray) {
            jsonReader.d();
        }

        while (jsonReader.k()) {
            array.add((float) jsonReader.m());
        }

        if (inArray) {
            jsonReader.f();
        }

        if (stopCount == -1) {
            // Integer division drops leftovers. For example, 12 values give 3 stops, while 14
            // values also give 3 stops and leave 2 values, which form one alpha pair.
            stopCount = array.size() / 4;
        }
        int propertyCount = stopCount * 4;
        float[] positions = new float[stopCount];
        int[] colors = new int[stopCount];
        int r = 0;
        int g = 0;
        int b = 0;
        for (int i = 0; i < propertyCount; i++) {
            int colorIndex = i / 4;
            double position = array.get(i);
            // Position 0 of each group of four is the stop position, positions 1 to 3 are the
            // colour channels, and the colour is written only when blue arrives. For example,
            // (0.5, 1, 0.5, 0) gives position 0.5 and argb(255, 255, 127, 0), because 0.5*255 =
            // 127.5 truncates to 127.
            switch (i % 4) {
                case 0:
                    if (colorIndex > 0) {
                        float lastPosition = positions[colorIndex - 1];
                        // The position must be greater than the last position.
                        if (lastPosition >= position) {
                            // A position not above the previous stop is nudged by 0.01 from its
                            // own value. For example, stops at 0.5 and 0.5 become 0.5 and 0.51.
                            positions[colorIndex] = (float) position + 0.01f;
                        } else {
                            positions[colorIndex] = (float) position;
                        }
                    } else {
                        positions[colorIndex] = (float) position;
                    }
                    break;
                case 1:
                    r = (int) (position * 255);
                    break;
                case 2:
                    g = (int) (position * 255);
                    break;
                case 3:
                    b = (int) (position * 255);
                    colors[colorIndex] = Color.argb(255, r, g, b);
                    break;
            }
        }

        g3.c_2 colorGradient = new g3.c_2(positions, colors);

        if (array.size() > propertyCount) {
            // Alpha tuples
            double[] alphaPositions = new double[(array.size() - propertyCount) / 2];
            double[] alphas = new double[(array.size() - propertyCount) / 2];

            int count = 0;
            // propertyCount is a multiple of 4, so the absolute index parity lines up with the
            // pairs: even indices hold alpha positions and odd indices hold alphas, with count
            // advancing after each complete pair.
            for (int i = propertyCount; i < array.size(); i++) {
                if (i % 2 == 0) {
                    alphaPositions[count] = array.get(i);
                } else {
                    alphas[count] = array.get(i);
                    count++;
                }
            }

            for (int i = 0; i < colorGradient.b.length; i++) {
                int color = colorGradient.b[i];
                double position = colorGradient.a[i];
                // Defaults to the last pair's alpha, which is used when no alpha position at or
                // after index 1 reaches this stop.
                int alpha = (int) (alphas[count - 1] * 255);

                // Finds the first alpha position at or past the stop, starting from the second
                // pair, and interpolates linearly from the previous pair, clamped to 0 to 1. With
                // pairs (0, 1) and (1, 0), a stop at 0.25 gives progress 0.25 and alpha 1 +
                // 0.25*(0 - 1) = 0.75, which becomes 191. A stop before the first alpha position
                // clamps to that first alpha.
                for (int j = 1; j < count; j++) {
                    double lastAlphaPosition = alphaPositions[j - 1];
                    double thisAlphaPosition = alphaPositions[j];
                    if (alphaPositions[j] >= position) {
                        double interpolatedAlpha = alphas[j - 1];
                        PointF point = l3.f_2.a;
                        double progress = Math.max(0.0, Math.min(1.0,
                                (position - lastAlphaPosition) / (thisAlphaPosition - lastAlphaPosition)));
                        interpolatedAlpha += progress * (alphas[j] - interpolatedAlpha);
                        alpha = (int) (interpolatedAlpha * 255);
                        break;
                    }
                }

                // Keeps the stop's red, green and blue and replaces only its alpha.
                colorGradient.b[i] = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
            }
        }

        return colorGradient;
    }

    @Override
    public void a() {}

    @Override
    public int b() {
        return stopCount;
    }

    public static GradientColorParser sharedInstance;
}
