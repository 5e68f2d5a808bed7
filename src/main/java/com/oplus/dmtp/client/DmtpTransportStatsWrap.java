/*
 * Copies the six statistics fields from either the fenronix struct or the vendor
 * communicationcenter struct into one immutable value. Callers then read the same fields whichever
 * interface supplied them.
 */
package com.oplus.dmtp.client;

import fenronix.TransportStats;

/**
 * Transport statistics of the comm center, from either interface.
 */
public final class DmtpTransportStatsWrap {
    /**
     * Field names give the struct offsets, and each field keeps its source width, long or int.
     */
    public final long statAt0;
    public final long statAt8;
    public final long statAt16;
    public final int statAt24;
    public final long statAt32;
    public final int statAt40;

    public DmtpTransportStatsWrap(TransportStats stats) {
        statAt0 = stats.statAt0;
        statAt8 = stats.statAt8;
        statAt16 = stats.statAt16;
        statAt24 = stats.statAt24;
        statAt32 = stats.statAt32;
        statAt40 = stats.statAt40;
    }

    public DmtpTransportStatsWrap(vendor.oplus.hardware.communicationcenter.TransportStats stats) {
        statAt0 = stats.statAt0;
        statAt8 = stats.statAt8;
        statAt16 = stats.statAt16;
        statAt24 = stats.statAt24;
        statAt32 = stats.statAt32;
        statAt40 = stats.statAt40;
    }
}
