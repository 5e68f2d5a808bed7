/*
 * Acts as the consumer for map forEach calls and picks what to do by mode. Mode 0 turns each Pair
 * key and IfaceSpeedsValue value into a SpeedsValue stored in a HashMap target. Other modes add
 * the Integer value to an ArrayList target; the key must be a String and is otherwise ignored.
 */
package com.oplus.nas.data.comm;

import android.util.Pair;

import com.oplus.network.stats.IfaceSpeedsValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BiConsumer;

public final class SpeedsAccumulator implements BiConsumer {

    public final int mode;
    public final Object target;

    public SpeedsAccumulator(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    private final void accumulate(Object key, Object value) {
        TrafficSpeedCache.putSpeeds((HashMap) this.target, (Pair) key, (IfaceSpeedsValue) value);
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object key, Object value) {
        int currentMode = this.mode;
        Object obj = this.target;
        // Mode 0 fills a speeds map; any other mode collects the values into a list.
        switch (currentMode) {
            case 0:
                accumulate(key, value);
                return;
            default:
                String str = (String) key;
                ((ArrayList) obj).add((Integer) value);
                return;
        }
    }
}
