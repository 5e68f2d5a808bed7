/*
 * Appends a received key to target only when listHolder's exludedPkgList contains it, ignoring the
 * value. The list is read on every call, so changes made to it between calls take effect at once.
 */
package com.oplus.nas.data.comm;

import java.util.ArrayList;
import java.util.function.BiConsumer;

public final class ContainsFilterConsumer implements BiConsumer<String, Integer> {
    public final AppForegroundMonitor listHolder;
    public final ArrayList<String> target;

    public ContainsFilterConsumer(AppForegroundMonitor h, ArrayList<String> t) {
        listHolder = h;
        target = t;
    }

    @Override
    public void accept(String key, Integer unused) {
        if (listHolder.exludedPkgList.contains(key)) {
            target.add(key);
        }
    }
}
