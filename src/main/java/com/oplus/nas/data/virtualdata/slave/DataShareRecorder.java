/*
 * Collects connection events and per-connection traffic stats for the data-sharing link, then
 * uploads them as one serialized record broadcast. Callers finish an event with connectEventStop
 * and queue a finished connection's stats with addConnectStats. The upload task or
 * RecorderReceiver then runs uploadRecords, which turns both lists into message builders, sums
 * them into a KpiCounters, serializes the record and broadcasts the bytes. The lists and pending
 * fields are touched under lock in the shown methods. The lists are cleared only after a broadcast
 * has been sent, so a failed upload keeps its data for the next attempt.
 */
package com.oplus.nas.data.virtualdata.slave;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.UserHandle;

import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Objects;

import reason.ConnectReasonNames;
import util.EffectUtils;

public final class DataShareRecorder {


    private static final String TAG = "DataShareRecord";
    public static DataShareRecorder instance;

    public Context mContext;
    public Handler handler;
    /**
     * Moves any pending stats into the list first, so the connection that just ended is part of
     * the same upload.
     */
    public final Runnable uploadTask = () -> {
        addConnectStats();
        uploadRecords(this);
    };

    /**
     * Stats for the current connection are held outside the list until addConnectStats queues
     * them, so updateDataChannelLostReason can still change their reason.
     */
    public ConnectStats pendingStats = null;
    /**
     * Guards pendingStats, currentEvent and both lists. uploadRecords holds it for the whole build
     * and broadcast, so recording calls wait until an upload finishes.
     */
    public final Object lock = new Object();
    public final ArrayList<ConnectStats> connectStatsList = new ArrayList<>();
    public final ArrayList<ConnectEvent> connectEventList = new ArrayList<>();
    /**
     * Event in progress; its startTime must come from SystemClock.elapsedRealtime because
     * connectEventStop subtracts it from that clock.
     */
    public ConnectEvent currentEvent = null;

    /**
     * Creates the shared recorder on the first call while holding the class lock, so concurrent
     * first callers get the same object.
     */
    public static DataShareRecorder getInstance() {
        synchronized (DataShareRecorder.class) {
            if (instance == null) {
                instance = new DataShareRecorder();
            }
            return instance;
        }
    }

    public void addConnectStats() {
        synchronized (lock) {
            if (pendingStats == null) {
                VirtualDataUtils.logDebug(TAG, "addConnectStatsList:mPendingRecord is null!");
                return;
            }
            // Ownership passes to the list, and clearing pendingStats makes a second call a no-op
            // instead of adding the same object twice.
            connectStatsList.add(pendingStats);
            pendingStats = null;
        }
    }

    public void connectEventStop(int reason) {
        synchronized (lock) {
            // Stopping with no event started only logs an error, so a repeated stop never adds a
            // second entry.
            if (currentEvent == null) {
                VirtualDataUtils.logError(
                        TAG, "ConnectEventStop mConnectEventTemp is null!!!!");
                return;
            }
            // 0 means no reason was given; 1 is the reason of a successful connect
            if (reason == 0) {
                VirtualDataUtils.logDebug(TAG, "reason is null2222");
                reason = 1;
            }
            // Duration uses the monotonic clock so wall-clock changes cannot distort it, while
            // endTime records wall time; a startTime of 10000 stopped at 12500 gives a duration of
            // 2500 ms.
            currentEvent.duration = SystemClock.elapsedRealtime() - currentEvent.startTime;
            currentEvent.endTime =  System.currentTimeMillis();
            currentEvent.reason = reason;
            // Only reason 1 counts as success, and success drives the average delay and the
            // success count in uploadRecords.
            currentEvent.succ =  reason == 1;
            connectEventList.add(currentEvent);
            currentEvent = null;
        }
    }

    /**
     * Builds one record from everything queued since the last successful upload. Events feed
     * connectTotalCount, connectSuccCount and the average connect delay, while stats feed the byte
     * and duration totals and, through countReason, the per-reason counters.
     */
    public static void uploadRecords(DataShareRecorder recorder) {
        Objects.requireNonNull(recorder);
        synchronized (recorder.lock) {
        try {
            OplusDataShareRecord.DataShareRecord.Builder mRecord =
                    OplusDataShareRecord.DataShareRecord.newBuilder();
            OplusDataShareRecord.ConnectKpi.Builder kpiBuilder =
                    OplusDataShareRecord.ConnectKpi.newBuilder();
            // A fresh counter set per call, so the KPI totals cover only the records in this
            // upload.
            KpiCounters counters = new KpiCounters();
            long totalConnectionDelay = 0;
            long successNumber = 0;
            VirtualDataUtils.logDebug(TAG, "set event!");
            for (ConnectEvent event : recorder.connectEventList) {
                OplusDataShareRecord.ConnectEvent.Builder eventBuilder =
                        OplusDataShareRecord.ConnectEvent.newBuilder();
                eventBuilder.setDuration(event.duration);
                eventBuilder.setEndTime(event.endTime);
                eventBuilder.setSucc(event.succ);
                eventBuilder.setReason(ConnectReasonNames.reasonValue(event.reason));
                mRecord.addConnectEvent(eventBuilder);
                if (event.succ) {
                    totalConnectionDelay += event.duration;
                    successNumber += 1;
                    counters.connectSuccCount++;
                }
                counters.connectTotalCount++;
            }
            // Average delay is the integer mean over successful events only, and zero successes
            // give 0 instead of dividing by zero; successes of 300 and 501 ms give 801 / 2 = 400.
            if (successNumber == 0) {
                kpiBuilder.setAvgConnectDelay(0);
            } else {
                kpiBuilder.setAvgConnectDelay(totalConnectionDelay / successNumber);
            }
            VirtualDataUtils.logDebug(TAG, "set kpi!");
            for (ConnectStats stats : recorder.connectStatsList) {
                OplusDataShareRecord.ConnectStats.Builder statsBuilder =
                        OplusDataShareRecord.ConnectStats.newBuilder();
                statsBuilder.setDuration(stats.duration);
                statsBuilder.setDisConnectTime(stats.disConnectTime);
                statsBuilder.setRxBytes(stats.rxBytes);
                statsBuilder.setTxBytes(stats.txBytes);
                statsBuilder.setReason(ConnectReasonNames.reasonValue(stats.reason));
                mRecord.addConnectStats(statsBuilder);
                counters.duration += stats.duration;
                counters.rxBytes += stats.rxBytes;
                counters.txBytes += stats.txBytes;
                // countReason throws for reason 0, so stats without a reason are not counted.
                if (stats.reason != 0) {
                    recorder.countReason(stats.reason, counters);
                }
            }
            recorder.fillConnectKpi(counters, kpiBuilder);
            mRecord.setConnectKpi(kpiBuilder);
            OplusDataShareRecord.DataShareRecord record = mRecord.build();
            VirtualDataUtils.logDebug(TAG, "record: " + record);
            byte[] content;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Any exception from here through the broadcast skips the clears below, so the queued
            // records stay for the next upload.
            record.writeTo(output);
            content = output.toByteArray();
            recorder.sendBroadcast(content);
            // Because lock is still held, no record can be added between building the message and
            // these clears.
            recorder.connectStatsList.clear();
            recorder.connectEventList.clear();
        } catch (Exception e) {
            VirtualDataUtils.logException(
                    TAG,
                    EffectUtils.newBuilderWith("uploadRecords failed!")
                            .append(e.getMessage())
                            .toString(),
                    e);
        }
        }
    }

    /**
     * Copies each accumulated counter into the KPI builder one to one; the average connect delay
     * is set separately in uploadRecords.
     */
    public void fillConnectKpi(
            KpiCounters counters, OplusDataShareRecord.ConnectKpi.Builder kpiBuilder) {
        kpiBuilder.setConnectTotalCount(counters.connectTotalCount);
        kpiBuilder.setConnectSuccCount(counters.connectSuccCount);
        kpiBuilder.setRxBytes(counters.rxBytes);
        kpiBuilder.setTxBytes(counters.txBytes);
        kpiBuilder.setDuration(counters.duration);
        kpiBuilder.setCtrlLostCount(counters.ctrlLostCount);
        kpiBuilder.setPhoneWifiCloseCount(counters.phoneWifiCloseCount);
        kpiBuilder.setPhoneWifiApOnCount(counters.phoneWifiApOnCount);
        kpiBuilder.setPhoneDataShareOffCount(counters.phoneDataShareOffCount);
        kpiBuilder.setPhoneCellCfgOffCount(counters.phoneCellCfgOffCount);
        kpiBuilder.setPhoneAirPlaneOnCount(counters.phoneAirPlaneOnCount);
        kpiBuilder.setPadWifiCloseCount(counters.padWifiCloseCount);
        kpiBuilder.setPadWifiApOnCount(counters.padWifiApOnCount);
        kpiBuilder.setPadDataShareOffCount(counters.padDataShareOffCount);
        kpiBuilder.setPadCellCfgOffCount(counters.padCellCfgOffCount);
        kpiBuilder.setPadAirPlaneOnCount(counters.padAirPlaneOnCount);
        kpiBuilder.setPadCellularReleaseCount(counters.padCellularReleaseCount);
        kpiBuilder.setDataChannelLostCount(counters.dataChannelLostCount);
        kpiBuilder.setP2PChannelPreempted(counters.p2pChannelPreempted);
    }

    /**
     * Sends the serialized record to all users; only receivers holding the named permission get
     * it. The bytes sit in a Bundle under key data, and that Bundle is stored under the extra
     * data.
     */
    public void sendBroadcast(byte[] content) {

        VirtualDataUtils.logDebug(TAG, "sendBroadcastToNhs len:" + content.length);
        Intent broadCastIntent = new Intent("com.oplus.virtualcomm_stats");
        broadCastIntent.putExtra("vc_evt", "virtual_data_record");
        broadCastIntent.putExtra("vc_module", "data");
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", content);
        broadCastIntent.putExtra("data", bundle);

        mContext.sendBroadcastAsUser(
                broadCastIntent,
                UserHandle.ALL,
                "oplus.permission.OPLUS_COMPONENT_SAFE");
    }


    // reason is 1-based, 0 stands for no reason
    public void countReason(int reason, KpiCounters counters) {
        if (reason == 0) {
            throw new NullPointerException();
        }
        // The switch is on reason minus one, so reason 2 lands in case 1 (ctrlLostCount), 14 in
        // case 13 (dataChannelLostCount) and 15 in case 14 (p2pChannelPreempted); reason 1, the
        // success reason, gives case 0 and, like any other unlisted value, only logs.
        switch (reason - 1) {
            case 1:
                counters.ctrlLostCount++;
                break;
            case 2:
                counters.phoneWifiCloseCount++;
                break;
            case 3:
                counters.phoneWifiApOnCount++;
                break;
            case 4:
                counters.phoneDataShareOffCount++;
                break;
            case 5:
                counters.phoneCellCfgOffCount++;
                break;
            case 6:
                counters.phoneAirPlaneOnCount++;
                break;
            case 7:
                counters.padWifiCloseCount++;
                break;
            case 8:
                counters.padWifiApOnCount++;
                break;
            case 9:
                counters.padDataShareOffCount++;
                break;
            case 10:
                counters.padCellCfgOffCount++;
                break;
            case 11:
                counters.padAirPlaneOnCount++;
                break;
            case 12:
                counters.padCellularReleaseCount++;
                break;
            case 13:
                counters.dataChannelLostCount++;
                break;
            case 14:
                counters.p2pChannelPreempted++;
                break;
            default:
                VirtualDataUtils.logDebug(TAG, "unknown reason " + EffectUtils.disconnectReasonName(reason));
                break;
        }
    }

    /**
     * Running totals for one upload: connection counts from events, byte and duration sums from
     * stats, and one counter per disconnect reason filled by countReason.
     */
    public static final class KpiCounters {
        public int connectTotalCount = 0;
        public int connectSuccCount = 0;
        public long rxBytes = 0;
        public long txBytes = 0;
        public long duration = 0;
        public int ctrlLostCount = 0;
        public int phoneWifiCloseCount = 0;
        public int phoneWifiApOnCount = 0;
        public int phoneDataShareOffCount = 0;
        public int phoneCellCfgOffCount = 0;
        public int phoneAirPlaneOnCount = 0;
        public int padWifiCloseCount = 0;
        public int padWifiApOnCount = 0;
        public int padDataShareOffCount = 0;
        public int padCellCfgOffCount = 0;
        public int padAirPlaneOnCount = 0;
        public int padCellularReleaseCount = 0;
        public int dataChannelLostCount = 0;
        public int p2pChannelPreempted = 0;
    }

    /**
     * One connection attempt. startTime and duration are milliseconds on
     * SystemClock.elapsedRealtime, endTime comes from System.currentTimeMillis, and
     * connectEventStop sets succ and reason together.
     */
    public static final class ConnectEvent {
        public long startTime;
        public long duration;
        public long endTime;
        public boolean succ;
        public int reason;
    }

    /**
     * Traffic and duration of one finished connection with the reason it ended. The reason may be
     * rewritten by updateDataChannelLostReason until addConnectStats queues it.
     */
    public static final class ConnectStats {
        public long duration;
        public long disConnectTime;
        public long rxBytes;
        public long txBytes;
        public int reason;

        public ConnectStats(
                long duration, long disConnectTime, long rxBytes, long txBytes, int reason) {
            this.duration = duration;
            this.disConnectTime = disConnectTime;
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
            this.reason = reason;
        }
    }

    /**
     * Replaces a data-channel-lost reason on the still-pending stats with a more specific one;
     * queued stats, or stats with any other reason, are left alone. Pending reason 14 updated to 3
     * is later counted as phoneWifiCloseCount instead of dataChannelLostCount.
     */
    public void updateDataChannelLostReason(int reason) {
        synchronized (lock) {
            // 14 is the data channel lost reason
            if (pendingStats == null || pendingStats.reason != 14) {
                return;
            }
            VirtualDataUtils.logDebug(TAG, "REASON_DATA_CHANNEL_LOST update to " + EffectUtils.disconnectReasonName(reason));
            pendingStats.reason = reason;
        }
    }
}
