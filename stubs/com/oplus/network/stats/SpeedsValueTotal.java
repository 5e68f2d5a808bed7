/* Stand-in for the phone maker's platform per-socket speed table (com.oplus.network.stats.SpeedsValueTotal). */
package com.oplus.network.stats;

import java.util.Map;

public class SpeedsValueTotal {
    /** Keyed by socket cookie. */
    public Map<Long, SpeedsValue> mSpeedsMap;

    public SpeedsValueTotal(Map<Long, SpeedsValue> speedsMap) {
        mSpeedsMap = speedsMap;
    }
}
