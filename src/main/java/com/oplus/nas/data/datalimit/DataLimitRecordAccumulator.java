/*
 * Folds one (record id, RecordData) pair into shared totals. Each valid record increments the
 * counters and appends its foreground and background app lists. It then goes down one of two
 * branches by result: a limited branch with delay sums, connection-type counts and signal
 * histograms, or an inactive branch counted by connection type. Valid record ids go to both
 * validRecords and idForRemove. Invalid records go only to idForRemove, and only once they are
 * over a day old.
 */
package com.oplus.nas.data.datalimit;

import com.oplus.nas.data.comm.NetworkUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

public final class DataLimitRecordAccumulator implements BiConsumer {
    public DataLimitRecordAccumulator(AtomicInteger totalCount, AtomicLong totalFGData, ArrayList totalSF, ArrayList totalYF, AtomicLong totalRx, AtomicLong totalTx, AtomicInteger totalSB, AtomicLong totalWlanSb, int[] totalWlanScope, int[] totalCellScope, AtomicLong totalCellSb, AtomicLong totalSlow, AtomicInteger totalInactive, AtomicLong totalInactiveWLAN, AtomicLong totalInactiveCell, HashSet idForRemove, ArrayList validRecords, long curTime) {
        this.totalCount = totalCount;
        this.totalFGData = totalFGData;
        this.totalSF = totalSF;
        this.totalYF = totalYF;
        this.totalRx = totalRx;
        this.totalTx = totalTx;
        this.totalSB = totalSB;
        this.totalWlanSb = totalWlanSb;
        this.totalWlanScope = totalWlanScope;
        this.totalCellScope = totalCellScope;
        this.totalCellSb = totalCellSb;
        this.totalSlow = totalSlow;
        this.totalInactive = totalInactive;
        this.totalInactiveWLAN = totalInactiveWLAN;
        this.totalInactiveCell = totalInactiveCell;
        this.idForRemove = idForRemove;
        this.validRecords = validRecords;
        this.curTime = curTime;
    }

    public final AtomicInteger totalCount;
    public final AtomicLong totalFGData;
    public final ArrayList totalSF;
    public final ArrayList totalYF;
    public final AtomicLong totalRx;
    public final AtomicLong totalTx;
    public final AtomicInteger totalSB;
    public final AtomicLong totalWlanSb;
    public final int[] totalWlanScope;
    public final int[] totalCellScope;
    public final AtomicLong totalCellSb;
    public final AtomicLong totalSlow;
    public final AtomicInteger totalInactive;
    public final AtomicLong totalInactiveWLAN;
    public final AtomicLong totalInactiveCell;
    public final HashSet idForRemove;
    public final ArrayList validRecords;
    /**
     * Time reference for the age check; it is captured once, so each record in a pass is aged
     * against the same instant.
     */
    public final long curTime;

    @Override
    public void accept(Object first, Object second) {
        AtomicInteger totalCount = this.totalCount;
        AtomicLong totalFGData = this.totalFGData;
        ArrayList totalSF = this.totalSF;
        ArrayList totalYF = this.totalYF;
        AtomicLong totalRx = this.totalRx;
        AtomicLong totalTx = this.totalTx;
        AtomicInteger totalSB = this.totalSB;
        AtomicLong totalWlanSb = this.totalWlanSb;
        int[] totalWlanScope = this.totalWlanScope;
        int[] totalCellScope = this.totalCellScope;
        AtomicLong totalCellSb = this.totalCellSb;
        AtomicLong totalSlow = this.totalSlow;
        AtomicInteger totalInactive = this.totalInactive;
        AtomicLong totalInactiveWLAN = this.totalInactiveWLAN;
        AtomicLong totalInactiveCell = this.totalInactiveCell;
        HashSet idForRemove = this.idForRemove;
        ArrayList validRecords = this.validRecords;
        long curTime = this.curTime;
        // These casts throw if the map does not hold Integer ids and RecordData values.
        Integer recordId = (Integer) first;
        DataLimitRecorder.RecordData recordData = (DataLimitRecorder.RecordData) second;
        if (recordData.isValid) {
            totalCount.getAndIncrement();
            if (recordData.beforeSlow) {
                totalFGData.getAndIncrement();
            }
            totalSF.addAll(recordData.fgApps);
            totalYF.addAll(recordData.bgApps);
            if (recordData.result) {
                // totalRx sums beforeTcpDelay and totalTx sums afterTcpDelay, and only for records
                // whose result is true.
                totalRx.addAndGet(recordData.beforeTcpDelay);
                totalTx.addAndGet(recordData.afterTcpDelay);
                totalSB.addAndGet(1);
                if ("WLAN".equals(recordData.connType)) {
                    totalWlanSb.addAndGet(1L);
                    int wifiSignal = recordData.wifiSignal;
                    // Signal levels 0 to 4 index the five-slot histogram; a level outside that
                    // range still counts toward totalWlanSb but skips the histogram.
                    if (wifiSignal >= 0 && wifiSignal <= 4) {
                        totalWlanScope[wifiSignal] = totalWlanScope[wifiSignal] + 1;
                    }
                } else if ("CELLULAR".equals(recordData.connType)) {
                    int mobileSignal = recordData.mobileSignal;
                    // Same range rule as WLAN; an out-of-range level still adds to totalCellSb.
                    if (mobileSignal >= 0 && mobileSignal <= 4) {
                        totalCellScope[mobileSignal] = totalCellScope[mobileSignal] + 1;
                    }
                    totalCellSb.addAndGet(1L);
                }
                if (recordData.afterSlow) {
                    totalSlow.getAndIncrement();
                }
            } else {
                // Inactive records with a connection type other than WLAN or CELLULAR add only to
                // totalInactive.
                totalInactive.addAndGet(1);
                if ("WLAN".equals(recordData.connType)) {
                    totalInactiveWLAN.addAndGet(1L);
                } else if ("CELLULAR".equals(recordData.connType)) {
                    totalInactiveCell.addAndGet(1L);
                }
            }
            idForRemove.add(recordId);
            validRecords.add(recordId);
        } else if (curTime - recordData.occurTime > 86400000) {
            NetworkUtils.logDebugWithTag("DataLimitRecord", "remove record " + recordId + "," + recordData);
            idForRemove.add(recordId);
        }
    }
}
