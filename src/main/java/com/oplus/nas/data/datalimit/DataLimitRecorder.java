/*
 * Keeps records of background-traffic limit events and turns them into one statistics upload.
 * RecordData.recordStartData fills a record from its arguments, the recorder's slowState, and the
 * given network's transport and signal. Records are held in the records map by integer id. upload
 * calls collectStats, which runs DataLimitRecordAccumulator over every record to fill counters,
 * app lists, validIds and idsToRemove. collectStats then merges those totals, the most frequent
 * apps and the detail of one randomly chosen record into a flat string map. upload adds
 * networkProbeCount to that map, sends it through OplusStatistics.onCommon, and resets the count.
 */
package com.oplus.nas.data.datalimit;

import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.NetworkUtils;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import oplus.util.OplusStatistics;
import sorting.EntryComparators;
import util.EffectUtils;

public final class DataLimitRecorder {
    /**
     * Used for the wifi system service in recordStartData and passed to OplusStatistics.onCommon.
     */
    public Context context;
    public DataLimitConfig config;
    /**
     * Resolves NetworkCapabilities and WifiInfo for the Network passed to recordStartData.
     */
    public DataNetworkManager networkHelper;
    /**
     * Records keyed by integer id. upload returns early when this map is empty, and collectStats
     * walks every entry and looks up the randomly picked id here.
     */
    public HashMap<Integer, RecordData> records = new HashMap<>();
    /**
     * Reported as datalimitNetworkProbeCount. It is set back to 0 only after onCommon returns, so
     * a failed upload keeps the count.
     */
    public int networkProbeCount = 0;
    /**
     * Taken once from the "phone" system service in the constructor. recordStartData skips the
     * cellular signal and radio fields when it is null.
     */
    public TelephonyManager telephonyManager = null;
    /**
     * Copied into a record's beforeSlow when recordStartData runs, so records keep the value from
     * that moment, not from upload time.
     */
    public boolean slowState = false;
    public static Integer defaultCount = 0;
    public static long startTime = 0;

    static {
        new SimpleDateFormat("HH:mm:ss");
    }

    /**
     * Inner (non-static) class, so each record reads the enclosing recorder's slowState,
     * networkHelper, context and telephonyManager.
     */
    public final class RecordData {
        public ArrayList<String> bgApps;
        public long bgRate;
        public long limitBgRxRate;
        public long limitBgTxRate;
        public ArrayList<String> fgApps;
        public String ifname;
        public long occurTime;
        public String connType;
        public String ssid;
        public int mobileDataType;
        /**
         * Set to -1 when no WifiInfo is available or the level lookup throws; otherwise it holds
         * the level from WifiManager.calculateSignalLevel.
         */
        public int wifiSignal;
        /**
         * Stays 0 when telephonyManager is null and is -1 when SignalStrength is null.
         */
        public int mobileSignal;
        public boolean isValid = false;
        public int limitType = 0;
        public int retryCount = 0;
        public long beforeTcpDelay;
        public long afterTcpDelay;
        public boolean result = false;
        public boolean beforeSlow = false;
        public boolean afterSlow = false;

        /**
         * Fills the fields known when limiting starts. limitType is always set to 2. beforeSlow
         * copies the recorder's slowState as it is at call time.
         */
        public final void recordStartData(String ifname, long bgRate, ArrayList<String> fgApps, ArrayList<String> bgApps, Network network) {
            this.ifname = ifname;
            this.bgRate = bgRate;
            this.fgApps = fgApps;
            this.bgApps = bgApps;
            this.limitType = 2;
            this.beforeSlow = DataLimitRecorder.this.slowState;
            this.occurTime = System.currentTimeMillis();
            try {
                // Any exception in this block is caught below and only logged. Fields assigned
                // before the throw keep their values, and connType may stay null.
                NetworkCapabilities networkCapabilities = DataLimitRecorder.this.networkHelper.getNetworkCapabilities(network);
                int signalLevel = -1;
                // A null capabilities object falls through to connType "unknown" and leaves the
                // ssid and signal fields untouched.
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    this.connType = "WLAN";
                    WifiInfo wifiInfo = DataLimitRecorder.this.networkHelper.getWifiInfo(network);
                    if (wifiInfo != null) {
                        this.ssid = wifiInfo.getSSID();
                        try {
                            this.wifiSignal = ((WifiManager) DataLimitRecorder.this.context.getSystemService("wifi")).calculateSignalLevel(wifiInfo.getRssi());
                        } catch (Exception e) {
                            NetworkUtils.logDebugWithTag("DataLimitRecord", "wifiSignal exception: " + e.getMessage());
                            this.wifiSignal = -1;
                        }
                    } else {
                        // The literal text "null" is stored, so collectStats reports that string
                        // as ssid for WLAN records that had no WifiInfo.
                        this.ssid = "null";
                        this.wifiSignal = -1;
                    }
                } else if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    this.connType = "CELLULAR";
                    // If telephonyManager is null, mobileSignal and mobileDataType keep their
                    // default of 0.
                    TelephonyManager telephonyManager = DataLimitRecorder.this.telephonyManager;
                    if (telephonyManager != null) {
                        SignalStrength signalStrength = telephonyManager.getSignalStrength();
                        if (signalStrength != null) {
                            // signalLevel stays -1 when SignalStrength is null, and that -1
                            // becomes mobileSignal.
                            signalLevel = signalStrength.getLevel();
                        }
                        ServiceState serviceState = DataLimitRecorder.this.telephonyManager.getServiceState();
                        if (serviceState != null) {
                            // mobileDataType keeps its previous value, 0 by default, when
                            // ServiceState is null.
                            this.mobileDataType = serviceState.getRilDataRadioTechnology();
                        }
                        this.mobileSignal = signalLevel;
                    }
                } else {
                    this.connType = "unknown";
                }
            } catch (Exception e2) {
                NetworkUtils.logError(EffectUtils.newBuilderWith("recordStartData failed:").append(e2.getMessage()).toString());
            }
        }

        @Override
        public final String toString() {
            // Prints every field of the record, with the string fields wrapped in single quotes.
            StringBuilder newBuilderWith = EffectUtils.newBuilderWith("RecordData{fgApps=");
            newBuilderWith.append(this.fgApps);
            newBuilderWith.append(", bgApps=");
            newBuilderWith.append(this.bgApps);
            newBuilderWith.append(", occureTime=");
            newBuilderWith.append(this.occurTime);
            newBuilderWith.append(", isValid=");
            newBuilderWith.append(this.isValid);
            newBuilderWith.append(", connType='");
            newBuilderWith.append(this.connType);
            newBuilderWith.append('\'');
            newBuilderWith.append(", ifname='");
            newBuilderWith.append(this.ifname);
            newBuilderWith.append('\'');
            newBuilderWith.append(", ssid='");
            newBuilderWith.append(this.ssid);
            newBuilderWith.append('\'');
            newBuilderWith.append(", mobileDataType=");
            newBuilderWith.append(this.mobileDataType);
            newBuilderWith.append(", wifiSignal=");
            newBuilderWith.append(this.wifiSignal);
            newBuilderWith.append(", mobileSignal=");
            newBuilderWith.append(this.mobileSignal);
            newBuilderWith.append(", bgRate=");
            newBuilderWith.append(this.bgRate);
            newBuilderWith.append(", limitBgRxRate=");
            newBuilderWith.append(this.limitBgRxRate);
            newBuilderWith.append(", limitBgTxRate=");
            newBuilderWith.append(this.limitBgTxRate);
            newBuilderWith.append(", limitType=");
            newBuilderWith.append(this.limitType);
            newBuilderWith.append(", retryCount=");
            newBuilderWith.append(this.retryCount);
            newBuilderWith.append(", beforeTcpDelay=");
            newBuilderWith.append(this.beforeTcpDelay);
            newBuilderWith.append(", afterTcpDelay=");
            newBuilderWith.append(this.afterTcpDelay);
            newBuilderWith.append(", result=");
            newBuilderWith.append(this.result);
            newBuilderWith.append(", beforeSlow=");
            newBuilderWith.append(this.beforeSlow);
            newBuilderWith.append(", afterSlow=");
            newBuilderWith.append(this.afterSlow);
            newBuilderWith.append('}');
            return newBuilderWith.toString();
        }
    }

    /**
     * context must be non-null, because getSystemService is called on it here.
     */
    public DataLimitRecorder(Context context, DataNetworkManager dataNetworkManager, DataLimitConfig dataLimitConfig) {
        this.context = context;
        this.networkHelper = dataNetworkManager;
        this.config = dataLimitConfig;
        this.telephonyManager = (TelephonyManager) context.getSystemService("phone");
    }

    /**
     * Tallies the items, sorts the tally entries with EntryComparators.COUNT_DESCENDING and
     * returns the key of the first entry. An empty list gives "".
     */
    public final String mostFrequent(ArrayList<String> items) {
        if (items.size() == 0) {
            return "";
        }
        HashMap counts = new HashMap();
        // KeyCountConsumer type 0 counts each string, so ["a","b","a"] gives {a=2, b=1}.
        items.forEach(new KeyCountConsumer(counts, 0));
        // The entries are copied into a LinkedList because a HashMap's entry set cannot be sorted
        // in place.
        LinkedList linkedList = new LinkedList(counts.entrySet());
        linkedList.sort(EntryComparators.COUNT_DESCENDING);
        return (String) ((Map.Entry) linkedList.get(0)).getKey();
    }

    /**
     * Builds the upload map from summary counters over all records plus one record's detail. The
     * keys of the two parts do not overlap, so the final putAll overwrites nothing.
     */
    public final HashMap<String, String> collectStats() {
        // One timestamp is handed to the accumulator, so every record is compared against the same
        // current time.
        long currentTimeMillis = System.currentTimeMillis();
        AtomicInteger validCount = new AtomicInteger();
        AtomicLong beforeDelaySum = new AtomicLong();
        AtomicLong afterDelaySum = new AtomicLong();
        AtomicInteger successCount = new AtomicInteger();
        AtomicInteger failCount = new AtomicInteger();
        AtomicLong wifiSuccessCount = new AtomicLong();
        AtomicLong wifiFailCount = new AtomicLong();
        AtomicLong cellSuccessCount = new AtomicLong();
        AtomicLong cellFailCount = new AtomicLong();
        AtomicLong beforeSlowCount = new AtomicLong();
        AtomicLong afterSlowCount = new AtomicLong();
        ArrayList fgApps = new ArrayList();
        ArrayList bgApps = new ArrayList();
        // Five-slot arrays filled by the accumulator and reported as text such as "[0, 2, 1, 0,
        // 0]".
        int[] cellularSignals = {0, 0, 0, 0, 0};
        int[] wifiSignals = {0, 0, 0, 0, 0};
        HashSet idsToRemove = new HashSet();
        ArrayList validIds = new ArrayList();
        // DataLimitRecordAccumulator receives every counter and list by reference. The random
        // index below is drawn from 0 to successCount + failCount - 1 and is read from validIds.
        this.records.forEach(new DataLimitRecordAccumulator(validCount, beforeSlowCount, fgApps, bgApps, beforeDelaySum, afterDelaySum, successCount, wifiSuccessCount, wifiSignals, cellularSignals, cellSuccessCount, afterSlowCount, failCount, wifiFailCount, cellFailCount, idsToRemove, validIds, currentTimeMillis));
        // pick one record at random to report in detail
        RecordData recordData = this.records.get(validIds.get(new Random(System.currentTimeMillis()).nextInt(successCount.get() + failCount.get())));
        // Each id in idsToRemove is handed, with this recorder, to ScheduleConsumer type 0; this
        // happens after the record above has been picked.
        idsToRemove.forEach(new ScheduleConsumer(this, 0));
        // Integer division over successes only. With no success both averages are 0. For example, 900
        // ms summed over 4 successes gives 225.
        long avgBeforeDelay = successCount.get() > 0 ? beforeDelaySum.get() / successCount.get() : 0;
        long avgAfterDelay = successCount.get() > 0 ? afterDelaySum.get() / successCount.get() : 0;
        // Taken over the app lists the accumulator gathered from all records.
        String topFgApp = mostFrequent(fgApps);
        String topBgApp = mostFrequent(bgApps);
        HashMap<String, String> hashMap = new HashMap<>();
        // Always reported as "0".
        hashMap.put("mSystemUpdateCount", String.valueOf(0));
        hashMap.put("mAvgBeforeDelay", String.valueOf(avgBeforeDelay));
        hashMap.put("mAvgAfterDelay", String.valueOf(avgAfterDelay));
        hashMap.put("mSucCount", String.valueOf(successCount.get()));
        hashMap.put("mFailCount", String.valueOf(failCount.get()));
        hashMap.put("wifiSuccCount", String.valueOf(wifiSuccessCount.get()));
        hashMap.put("wifiFailCount", String.valueOf(wifiFailCount.get()));
        hashMap.put("cellSuccCount", String.valueOf(cellSuccessCount.get()));
        hashMap.put("cellFailCount", String.valueOf(cellFailCount.get()));
        hashMap.put("beforeSlowCount", String.valueOf(beforeSlowCount.get()));
        hashMap.put("afterSlowCount", String.valueOf(afterSlowCount.get()));
        hashMap.put("cellularSig", Arrays.toString(cellularSignals));
        hashMap.put("wifiSignals", Arrays.toString(wifiSignals));
        hashMap.put("topFgApp", topFgApp);
        hashMap.put("topBgApp", topBgApp);
        // Throws NullPointerException when the picked id has no entry in records; upload catches
        // it.
        Objects.requireNonNull(recordData);
        HashMap<String, String> hashMap2 = new HashMap<>();
        if (recordData.fgApps.size() > 0) {
            // Reports a random app from the chosen record. An empty list reports "unknown", and
            // the same rule applies to bgAPP below.
            hashMap2.put("fgAPP", recordData.fgApps.get(new Random(System.currentTimeMillis()).nextInt(recordData.fgApps.size())));
        } else {
            hashMap2.put("fgAPP", "unknown");
        }
        if (recordData.bgApps.size() > 0) {
            hashMap2.put("bgAPP", recordData.bgApps.get(new Random(System.currentTimeMillis()).nextInt(recordData.bgApps.size())));
        } else {
            hashMap2.put("bgAPP", "unknown");
        }
        hashMap2.put("bgRate", String.valueOf(recordData.bgRate));
        // Milliseconds are cut to whole seconds and shown as local time of day using the device's
        // current offset. For example, 45296000 ms at offset zero gives "12:34:56", and a time
        // with zero seconds prints as "12:34".
        hashMap2.put("occureTime", LocalDateTime.ofEpochSecond(recordData.occurTime / 1000, 0, OffsetDateTime.now().getOffset()).toLocalTime().toString());
        hashMap2.put("limitType", String.valueOf(recordData.limitType));
        // String.valueOf turns a null connType into "null".
        hashMap2.put("connType", String.valueOf(recordData.connType));
        hashMap2.put("ifname", recordData.ifname);
        // Only WLAN records add ssid and wifiSignal, and only CELLULAR records add mobileSignal
        // and mobileDataType. Any other connType adds neither pair.
        if ("WLAN".equals(recordData.connType)) {
            hashMap2.put("ssid", recordData.ssid);
            hashMap2.put("wifiSignal", String.valueOf(recordData.wifiSignal));
        } else if ("CELLULAR".equals(recordData.connType)) {
            hashMap2.put("mobileSignal", String.valueOf(recordData.mobileSignal));
            hashMap2.put("mobileDataType", String.valueOf(recordData.mobileDataType));
        }
        hashMap2.put("retryCount", String.valueOf(recordData.retryCount));
        hashMap2.put("result", String.valueOf(recordData.result));
        hashMap2.put("beforeTcpDelay", String.valueOf(recordData.beforeTcpDelay));
        hashMap2.put("afterTcpDelay", String.valueOf(recordData.afterTcpDelay));
        hashMap2.put("limitBgRxRate", String.valueOf(recordData.limitBgRxRate));
        hashMap2.put("limitBgTxRate", String.valueOf(recordData.limitBgTxRate));
        hashMap.putAll(hashMap2);
        return hashMap;
    }

    /**
     * Sends nothing when records is empty. Any exception from collectStats or onCommon is logged
     * and swallowed, which leaves networkProbeCount unchanged.
     */
    public final void upload() {
        if (this.records.size() <= 0) {
            NetworkUtils.logErrorWithTag("DataLimitRecord", "limit msg is null, not need to uploaded");
            return;
        }
        try {
            HashMap<String, String> collectStats = collectStats();
            collectStats.put("datalimitNetworkProbeCount", String.valueOf(this.networkProbeCount));
            OplusStatistics.onCommon(this.context, "wifi_fool_proof", "oplus_data_limit", collectStats, false);
            this.networkProbeCount = 0;
            // The debug log uses a copy without ssid; the map already passed to onCommon is not
            // changed.
            HashMap logCopy = new HashMap(collectStats);
            logCopy.remove("ssid");
            NetworkUtils.logDebugWithTag("DataLimitRecord", "uploadedLimitedMsg:" + logCopy);
        } catch (Exception e) {
            NetworkUtils.logErrorWithTag("DataLimitRecord", "uploadedLimitedMsg error ");
            e.printStackTrace();
        }
    }
}
