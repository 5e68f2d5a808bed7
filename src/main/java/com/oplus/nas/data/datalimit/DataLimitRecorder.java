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

/**
 * Keeps one RecordData per Integer key and turns the whole set into one statistics event when
 * upload runs.
 */
public final class DataLimitRecorder {
    public Context context;
    public DataLimitConfig config;
    public DataNetworkManager networkHelper;
    public HashMap<Integer, RecordData> records = new HashMap<>();
    public int networkProbeCount = 0;
    public TelephonyManager telephonyManager = null;
    public boolean slowState = false;
    public static Integer defaultCount = 0;
    public static long startTime = 0;

    static {
        new SimpleDateFormat("HH:mm:ss");
    }

    /**
     * Snapshot of one limiting event. The before/after fields hold the state on each side of the
     * limit.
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
        public int wifiSignal;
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
        public final void recordStartData(String str, long j, ArrayList<String> arrayList, ArrayList<String> arrayList2, Network network) {
            this.ifname = str;
            this.bgRate = j;
            this.fgApps = arrayList;
            this.bgApps = arrayList2;
            this.limitType = 2;
            this.beforeSlow = DataLimitRecorder.this.slowState;
            this.occurTime = System.currentTimeMillis();
            try {
                NetworkCapabilities networkCapabilities = DataLimitRecorder.this.networkHelper.getNetworkCapabilities(network);
                // Stays -1 when no SignalStrength is available. If there is no TelephonyManager,
                // mobileSignal is never assigned and keeps 0.
                int i = -1;
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    this.connType = "WLAN";
                    WifiInfo wifiInfo = DataLimitRecorder.this.networkHelper.getWifiInfo(network);
                    if (wifiInfo != null) {
                        this.ssid = wifiInfo.getSSID();
                        try {
                            // If the level cannot be computed, wifiSignal becomes -1 and the
                            // record keeps its other fields.
                            this.wifiSignal = ((WifiManager) DataLimitRecorder.this.context.getSystemService("wifi")).calculateSignalLevel(wifiInfo.getRssi());
                        } catch (Exception e) {
                            NetworkUtils.logDebugWithTag("DataLimitRecord", "wifiSignal exception: " + e.getMessage());
                            this.wifiSignal = -1;
                        }
                    } else {
                        // The literal text "null" is stored so that reports show a value.
                        this.ssid = "null";
                        this.wifiSignal = -1;
                    }
                } else if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    this.connType = "CELLULAR";
                    TelephonyManager telephonyManager = DataLimitRecorder.this.telephonyManager;
                    if (telephonyManager != null) {
                        SignalStrength signalStrength = telephonyManager.getSignalStrength();
                        if (signalStrength != null) {
                            i = signalStrength.getLevel();
                        }
                        ServiceState serviceState = DataLimitRecorder.this.telephonyManager.getServiceState();
                        if (serviceState != null) {
                            // If there is no ServiceState, mobileDataType keeps its earlier value.
                            this.mobileDataType = serviceState.getRilDataRadioTechnology();
                        }
                        this.mobileSignal = i;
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
     * telephonyManager is fetched once here. It is used later by every recordStartData call.
     */
    public DataLimitRecorder(Context context, DataNetworkManager dataNetworkManager, DataLimitConfig dataLimitConfig) {
        this.context = context;
        this.networkHelper = dataNetworkManager;
        this.config = dataLimitConfig;
        this.telephonyManager = (TelephonyManager) context.getSystemService("phone");
    }

    /**
     * Returns "" for an empty list. Otherwise it returns the first key after sorting the counts
     * with EntryComparators.COUNT_DESCENDING.
     */
    public final String mostFrequent(ArrayList<String> arrayList) {
        if (arrayList.size() == 0) {
            return "";
        }
        HashMap hashMap = new HashMap();
        arrayList.forEach(new KeyCountConsumer(hashMap, 0));
        LinkedList linkedList = new LinkedList(hashMap.entrySet());
        linkedList.sort(EntryComparators.COUNT_DESCENDING);
        return (String) ((Map.Entry) linkedList.get(0)).getKey();
    }

    /**
     * The accumulator fills the counters, app lists and signal buckets from every record. One
     * record chosen at random is then reported field by field. Its keys are merged last, so on a
     * key clash the detail value wins.
     */
    public final HashMap<String, String> collectStats() {
        long currentTimeMillis = System.currentTimeMillis();
        AtomicInteger atomicInteger = new AtomicInteger();
        AtomicLong atomicLong = new AtomicLong();
        AtomicLong atomicLong2 = new AtomicLong();
        AtomicInteger atomicInteger2 = new AtomicInteger();
        AtomicInteger atomicInteger3 = new AtomicInteger();
        AtomicLong atomicLong3 = new AtomicLong();
        AtomicLong atomicLong4 = new AtomicLong();
        AtomicLong atomicLong5 = new AtomicLong();
        AtomicLong atomicLong6 = new AtomicLong();
        AtomicLong atomicLong7 = new AtomicLong();
        AtomicLong atomicLong8 = new AtomicLong();
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        int[] iArr = {0, 0, 0, 0, 0};
        int[] iArr2 = {0, 0, 0, 0, 0};
        HashSet hashSet = new HashSet();
        ArrayList arrayList3 = new ArrayList();
        this.records.forEach(new DataLimitRecordAccumulator(atomicInteger, atomicLong7, arrayList, arrayList2, atomicLong, atomicLong2, atomicInteger2, atomicLong3, iArr2, iArr, atomicLong5, atomicLong8, atomicInteger3, atomicLong4, atomicLong6, hashSet, arrayList3, currentTimeMillis));
        // pick one record at random to report in detail
        RecordData recordData = this.records.get(arrayList3.get(new Random(System.currentTimeMillis()).nextInt(atomicInteger2.get() + atomicInteger3.get())));
        hashSet.forEach(new ScheduleConsumer(this, 0));
        // Integer division over successes only. With no success both averages are 0. For example, 900
        // ms summed over 4 successes gives 225.
        long j = atomicInteger2.get() > 0 ? atomicLong.get() / atomicInteger2.get() : 0;
        long j2 = atomicInteger2.get() > 0 ? atomicLong2.get() / atomicInteger2.get() : 0;
        String mostFrequent = mostFrequent(arrayList);
        String mostFrequent2 = mostFrequent(arrayList2);
        HashMap<String, String> hashMap = new HashMap<>();
        // This value is always reported as "0".
        hashMap.put("mSystemUpdateCount", String.valueOf(0));
        hashMap.put("mAvgBeforeDelay", String.valueOf(j));
        hashMap.put("mAvgAfterDelay", String.valueOf(j2));
        hashMap.put("mSucCount", String.valueOf(atomicInteger2.get()));
        hashMap.put("mFailCount", String.valueOf(atomicInteger3.get()));
        hashMap.put("wifiSuccCount", String.valueOf(atomicLong3.get()));
        hashMap.put("wifiFailCount", String.valueOf(atomicLong4.get()));
        hashMap.put("cellSuccCount", String.valueOf(atomicLong5.get()));
        hashMap.put("cellFailCount", String.valueOf(atomicLong6.get()));
        hashMap.put("beforeSlowCount", String.valueOf(atomicLong7.get()));
        hashMap.put("afterSlowCount", String.valueOf(atomicLong8.get()));
        hashMap.put("cellularSig", Arrays.toString(iArr));
        hashMap.put("wifiSignals", Arrays.toString(iArr2));
        hashMap.put("topFgApp", mostFrequent);
        hashMap.put("topBgApp", mostFrequent2);
        // Throws if the chosen key has no record in records.
        Objects.requireNonNull(recordData);
        HashMap<String, String> hashMap2 = new HashMap<>();
        // An empty app list reports "unknown". Otherwise one app is chosen at random.
        if (recordData.fgApps.size() > 0) {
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
        // occurTime is epoch milliseconds, cut down to whole seconds. It is shifted by the offset
        // in force now, not the one at occurTime. Only the time of day is sent, for example
        // "14:03:27", and the date is dropped.
        hashMap2.put("occureTime", LocalDateTime.ofEpochSecond(recordData.occurTime / 1000, 0, OffsetDateTime.now().getOffset()).toLocalTime().toString());
        hashMap2.put("limitType", String.valueOf(recordData.limitType));
        hashMap2.put("connType", String.valueOf(recordData.connType));
        hashMap2.put("ifname", recordData.ifname);
        // Wi-Fi fields go only with WLAN and mobile fields only with CELLULAR. "unknown" gets
        // neither.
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
     * Does nothing when there are no records. networkProbeCount is reset only after onCommon
     * returns without an exception. Records are not cleared here.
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
            // ssid is removed only from this log copy. The uploaded map still carries it.
            HashMap hashMap = new HashMap(collectStats);
            hashMap.remove("ssid");
            NetworkUtils.logDebugWithTag("DataLimitRecord", "uploadedLimitedMsg:" + hashMap);
        } catch (Exception e) {
            NetworkUtils.logErrorWithTag("DataLimitRecord", "uploadedLimitedMsg error ");
            e.printStackTrace();
        }
    }
}
