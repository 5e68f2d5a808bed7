package com.oplus.nas.data.datalimit;

import com.oplus.network.stats.SpeedKey;
import com.oplus.network.stats.SpeedsValue;

import java.util.HashMap;
import java.util.function.BiConsumer;

/**
 * Type 0 forwards SpeedKey speeds, type 1 forwards Long-keyed socket speeds, and any other type
 * runs DataLimitPolicy.checkLogkitSocket. arg is a HashMap for types 0 and 1 and a Long otherwise. A
 * mismatched pair fails with ClassCastException.
 */
public final class SpeedEntryConsumer implements BiConsumer<Object, Object> {
    public final Object arg;
    public final Object owner;
    public final int type;

    public SpeedEntryConsumer(Object obj, Object obj2, int i) {
        this.type = i;
        this.owner = obj;
        this.arg = obj2;
    }

    private final void applyKeySpeed(Object obj, Object obj2) {
        SpeedMonitor.addIfNotBlocked((SpeedMonitor) this.owner, (HashMap) this.arg, (SpeedKey) obj, (SpeedsValue) obj2);
    }

    private final void applyPolicySpeed(Object obj, Object obj2) {
        DataLimitPolicy.checkLogkitSocket((DataLimitPolicy) this.owner, (Long) this.arg, (SpeedKey) obj, (SpeedsValue) obj2);
    }

    private final void applyUidSpeed(Object obj, Object obj2) {
        SpeedMonitor.addSocketIfAllowed((SpeedMonitor) this.owner, (HashMap) this.arg, (Long) obj, (SpeedsValue) obj2);
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        int i = this.type;
        // Unlike SpeedStatsConsumer, type 1 here means Long-keyed speeds and the default branch
        // means the policy check.
        if (i == 0) {
            applyKeySpeed(obj, obj2);
        } else if (i != 1) {
            applyPolicySpeed(obj, obj2);
        } else {
            applyUidSpeed(obj, obj2);
        }
    }
}
