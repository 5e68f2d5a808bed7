/*
 * Stand-in for the phone maker's platform traffic statistics (com.oplus.network.OplusTrafficStats), which
 * reads the kernel's per-uid and per-socket speeds. Here a test sets the tables; each query is recorded.
 */
package com.oplus.network;

import com.oplus.network.stats.IfaceSpeedsValueTotal;
import com.oplus.network.stats.SpeedsValueTotal;

import java.util.ArrayList;
import java.util.List;

public class OplusTrafficStats {
    public static volatile IfaceSpeedsValueTotal uidSpeeds;
    public static volatile SpeedsValueTotal socketSpeeds;
    public static final List<String> queries = new ArrayList<>();

    public static IfaceSpeedsValueTotal getUidSpeedsTotal(int intervalMs) {
        synchronized (queries) {
            queries.add("uid " + intervalMs);
        }
        return uidSpeeds;
    }

    public static SpeedsValueTotal getSocketSpeedsTotal(int intervalMs, int size, long[] sockets) {
        synchronized (queries) {
            queries.add("socket " + intervalMs + " " + size);
        }
        return socketSpeeds;
    }
}
