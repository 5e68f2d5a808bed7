/*
 * For each key handed in, removes it from map when present and otherwise adds it to set. Run over
 * one map's entries, it leaves map holding only its own unmatched keys and set holding the keys
 * found only in the other map.
 */
package com.oplus.nas.data.comm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.function.BiConsumer;

public final class SymmetricDiffConsumer implements BiConsumer<String, Integer> {
    public final HashMap<String, Integer> map;
    public final HashSet<String> set;

    public SymmetricDiffConsumer(HashMap<String, Integer> m, HashSet<String> s) {
        map = m;
        set = s;
    }

    @Override
    public void accept(String key, Integer unused) {
        if (map.containsKey(key)) {
            map.remove(key);
        } else {
            set.add(key);
        }
    }
}
