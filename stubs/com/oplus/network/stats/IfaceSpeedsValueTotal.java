/* Stand-in for the phone maker's platform per-uid speed table (com.oplus.network.stats.IfaceSpeedsValueTotal). */
package com.oplus.network.stats;

import android.util.Pair;

import java.util.Map;

public class IfaceSpeedsValueTotal {
    /** Keyed by (uid, interface index). */
    public Map<Pair<Integer, Integer>, IfaceSpeedsValue> mSpeedsMap;

    public IfaceSpeedsValueTotal(Map<Pair<Integer, Integer>, IfaceSpeedsValue> speedsMap) {
        mSpeedsMap = speedsMap;
    }
}
