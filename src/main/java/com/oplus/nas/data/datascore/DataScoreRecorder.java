/*
 * Samples network-score reports and sends them to OplusStatistics as "network_score" events under
 * "wifi_fool_proof". Both reporting methods first go through isRecord, and they share its two
 * counters, so calls from either method move the same sampling cadence forward. reportNetworkScore
 * collects transport-specific signal details, foreground and background traffic speeds for the
 * network's netId, and the notified apps. recordStats collects TCP and radio metrics passed in by
 * the caller. Every value is stored as a string.
 */
package com.oplus.nas.data.datascore;

import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.nas.data.comm.TrafficSpeedCache;
import com.oplus.network.stats.IfaceSpeedsValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import oplus.util.OplusStatistics;

public final class DataScoreRecorder {
    private static final String DATASCORE_RECORDER_TAG = "DataScoreRecord";
    private static final String NETWORK_TYPE_CELLULAR = "CELLULAR";
    private static final String NETWORK_TYPE_UNKNOWN = "UNKNOWN";
    private static final String NETWORK_TYPE_WIFI = "WIFI";
    public Context context;
    public DataScoreConfig dataScoreConfig;
    /**
     * Counts calls whose score is at or above badScore since the last recorded good sample;
     * secondaryCount does the same for scores below it.
     */
    public int primaryCount = 0;
    public int secondaryCount = 0;

    public DataScoreRecorder(Context context, DataScoreConfig dataScoreConfig) {
        this.context = context;
        this.dataScoreConfig = dataScoreConfig;
    }

    // Samples records: good scores every goodScoreRecordInterval calls, bad ones every badScoreRecordInterval calls
    public final boolean isRecord(int totalScore) {
        // For example, with goodScoreRecordInterval 5, four good-score calls return false and the
        // fifth returns true and resets the count to 0. Both intervals must be non-zero, because
        // they are used as divisors.
        DataScoreConfig config = this.dataScoreConfig;
        // A score exactly equal to badScore counts as good.
        if (totalScore >= config.badScore) {
            if (++this.primaryCount % config.goodScoreRecordInterval == 0) {
                this.primaryCount = 0;
                return true;
            }
        } else if (++this.secondaryCount % config.badScoreRecordInterval == 0) {
            this.secondaryCount = 0;
            return true;
        }
        return false;
    }

    /**
     * network and appList must be non-null, since getNetId and toArray are called on them. Only
     * reportType 5 adds the foregroundLatency flag, as "true" or "false".
     */
    public final void reportNetworkScore(int newTotalScore, int reportType, ArrayList<String> appList, int tcpScore, int dnsScore, NetworkCapabilities capabilities, Network network, boolean foregroundLatency) {
        if (isRecord(newTotalScore)) {
            // "phone" is the telephony system service name.
            TelephonyManager tm = (TelephonyManager) this.context.getSystemService("phone");
            HashMap hashMap = new HashMap();
            String networkType = NETWORK_TYPE_UNKNOWN;
            if (capabilities != null) {
                // With null capabilities or any other transport, networkType stays UNKNOWN and no
                // signal keys are added.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    networkType = NETWORK_TYPE_CELLULAR;
                    ServiceState serviceState = tm.getServiceState();
                    if (serviceState != null) {
                        // Radio technology is stored as its number, or "-1" when there is no
                        // service state.
                        hashMap.put("key_datatype", serviceState.getRilDataRadioTechnology() + "");
                    } else {
                        hashMap.put("key_datatype", "-1");
                    }
                    SignalStrength signalStrength = tm.getSignalStrength();
                    if (signalStrength != null) {
                        hashMap.put("key_signal", signalStrength.getLevel() + "");
                    } else {
                        hashMap.put("key_signal", "-1");
                    }
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    networkType = NETWORK_TYPE_WIFI;
                    WifiInfo wifiInfo = DataNetworkManager.getInstance().getWifiInfo(network);
                    if (wifiInfo != null) {
                        hashMap.put("key_ssid", wifiInfo.getSSID());
                        hashMap.put("key_signal", wifiInfo.getRssi() + "");
                    } else {
                        hashMap.put("key_ssid", "null");
                        hashMap.put("key_signal", "-1");
                    }
                }
            }
            // The keys below show that the pair's first element holds foreground speeds and the
            // second holds background speeds.
            int mNetId = network.getNetId();
            Pair<IfaceSpeedsValue, IfaceSpeedsValue> pair = TrafficSpeedCache.getInstance().computeSpeeds(mNetId);
            long mlUpTrafficSpeed = ((IfaceSpeedsValue) pair.first).mTxSpeed;
            long mlDownTrafficSpeed = ((IfaceSpeedsValue) pair.first).mRxSpeed;
            long mlUpTrafficSpeedBg = ((IfaceSpeedsValue) pair.second).mTxSpeed;
            long mlDownTrafficSpeedBg = ((IfaceSpeedsValue) pair.second).mRxSpeed;
            hashMap.put("key_netid", mNetId + "");
            hashMap.put("key_fg_ul_speed", mlUpTrafficSpeed + "");
            hashMap.put("key_fg_dl_speed", mlDownTrafficSpeed + "");
            hashMap.put("key_bg_ul_speed", mlUpTrafficSpeedBg + "");
            hashMap.put("key_bg_dl_speed", mlDownTrafficSpeedBg + "");
            // Arrays.toString produces a form such as "[a, b]".
            hashMap.put("key_notify_app", Arrays.toString(appList.toArray()));
            hashMap.put("key_notify_type", reportType + "");
            hashMap.put("key_total_score", newTotalScore + "");
            hashMap.put("key_dns_score", dnsScore + "");
            hashMap.put("key_tcp_score", tcpScore + "");
            hashMap.put("key_network_type", networkType + "");
            if (reportType == 5) {
                hashMap.put("key_notify_app_delay", foregroundLatency + "");
            }
            OplusStatistics.onCommon(this.context, "wifi_fool_proof", "network_score", hashMap, false);
        }
    }

    /**
     * Some keys differ from the parameter names: bwest goes to downlink_rate, cqi to snr and
     * playableRate to rate, and isStuck is always "-1". Null capabilities store an empty network
     * value, and a transport that is neither cellular nor Wi-Fi adds no network key.
     */
    public final void recordStats(NetworkCapabilities networkCapabilities, int totalScore, String appName, int uplinkSrtt, int uplinkPackets, int uplinkRetransPackets, int uplinkRetransRate, int downlinkSrtt, int downlinkPackets, int downlinkRetransPackets, int downlinkRetransRate, int bwest, int rsrp, int rsrq, int cqi, float playableRate, double bler) {
        NetworkCapabilities networkCapabilities2 = networkCapabilities;
        if (isRecord(totalScore)) {
            Log.d(DATASCORE_RECORDER_TAG, "recordStats start");
            HashMap<String, String> param2 = new HashMap<>();
            if (networkCapabilities2 != null) {
                if (networkCapabilities2.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    param2.put("network", "cell");
                } else if (networkCapabilities2.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    param2.put("network", "wifi");
                }
            } else {
                param2.put("network", "");
            }
            param2.put("score", totalScore + "");
            param2.put("appName", appName);
            param2.put("isStuck", "-1");
            param2.put("uplink_srtt", uplinkSrtt + "");
            param2.put("uplink_packets", uplinkPackets + "");
            param2.put("uplink_retrans_packets", uplinkRetransPackets + "");
            param2.put("uplink_retrans_rate", uplinkRetransRate + "");
            param2.put("downlink_srtt", downlinkSrtt + "");
            param2.put("downlink_packets", downlinkPackets + "");
            param2.put("downlink_retrans_packets", downlinkRetransPackets + "");
            param2.put("downlink_retrans_rate", downlinkRetransRate + "");
            param2.put("downlink_rate", bwest + "");
            param2.put("rsrp", rsrp + "");
            param2.put("rsrq", rsrq + "");
            param2.put("snr", cqi + "");
            param2.put("rate", playableRate + "");
            param2.put("bler", bler + "");
            // Logs the whole parameter map before it is sent.
            NetworkUtils.logDebugWithTag(DATASCORE_RECORDER_TAG, "network_score:" + param2);
            OplusStatistics.onCommon(this.context, "wifi_fool_proof", "network_score", param2, false);
            Log.d(DATASCORE_RECORDER_TAG, "recordStats end");
        }
    }
}
