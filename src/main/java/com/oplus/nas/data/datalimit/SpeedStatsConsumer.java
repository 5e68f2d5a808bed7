/*
 * BiConsumer for Map.forEach whose type chooses the shape of the entries it expects, all using the
 * same map. Type 0 takes (String name, Integer) entries and records a reverse mapping in the
 * monitor's dpiIdNames. Type 1 passes SpeedKey entries to SpeedMonitor.addIfNotBlockedKey. Any
 * other type passes Long-keyed entries to addSocketIfNotBlocked.
 */
package com.oplus.nas.data.datalimit;

import com.oplus.network.stats.SpeedKey;
import com.oplus.network.stats.SpeedsValue;

import java.util.HashMap;
import java.util.Objects;
import java.util.function.BiConsumer;

public final class SpeedStatsConsumer implements BiConsumer {
    /**
     * A type paired with entries of a different shape fails with ClassCastException.
     */
    public final int type;
    public final SpeedMonitor monitor;
    public final HashMap map;

    public SpeedStatsConsumer(SpeedMonitor speedMonitor, HashMap hashMap, int i) {
        this.type = i;
        this.monitor = speedMonitor;
        this.map = hashMap;
    }

    private final void applyKeySpeed(Object obj, Object obj2) {
        SpeedMonitor.addIfNotBlockedKey(this.monitor, this.map, (SpeedKey) obj, (SpeedsValue) obj2);
    }

    private final void applyUidSpeed(Object obj, Object obj2) {
        SpeedMonitor.addSocketIfNotBlocked(this.monitor, this.map, (Long) obj, (SpeedsValue) obj2);
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        switch (this.type) {
            case 0:
                SpeedMonitor speedMonitor = this.monitor;
                HashMap hashMap = this.map;
                String str = (String) obj;
                Integer num = (Integer) obj2;
                Objects.requireNonNull(speedMonitor);
                if (hashMap.containsKey(str)) {
                    // Looks up the name's Long id in map and stores id to name; the Integer value
                    // is not used. With map {"video"=7L}, the entry ("video", 3) stores 7L mapped
                    // to "video", and names missing from map are skipped.
                    speedMonitor.dpiIdNames.put((Long) hashMap.get(str), str);
                    return;
                }
                return;
            case 1:
                applyKeySpeed(obj, obj2);
                return;
            default:
                applyUidSpeed(obj, obj2);
                return;
        }
    }
}
