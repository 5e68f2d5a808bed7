/*
 * Appends each key it receives to target and ignores the Integer value, so passing it to a map's
 * forEach gathers every key of that map.
 */
package com.oplus.nas.data.comm;

import java.util.ArrayList;
import java.util.function.BiConsumer;

public final class CollectKeysConsumer implements BiConsumer<String, Integer> {
    public final ArrayList<String> target;

    public CollectKeysConsumer(ArrayList<String> t) {
        target = t;
    }

    @Override
    public void accept(String key, Integer unused) {
        target.add(key);
    }
}
