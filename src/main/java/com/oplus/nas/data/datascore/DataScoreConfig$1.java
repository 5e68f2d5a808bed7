/*
 * Receives the ROM-update broadcast for the data-score configuration and, when the broadcast's
 * updated-file list names this config's filter, queues a reload on the config's handler. The
 * reload refreshes the config and compares each typed field of DataScoreConfig with the value now
 * in its configValues map. Only when something differs does it call loadParams and send message 1
 * (enable state), message 2 (parameters) or both to the handler. The handler then passes them on
 * to the registered listeners. All of this runs on the handler's looper, because the receiver is
 * registered with that handler and the reload is posted to it.
 */
package com.oplus.nas.data.datascore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oplus.nas.data.comm.NetworkUtils;

import java.util.ArrayList;

import util.EffectUtils;

class DataScoreConfig$1 extends BroadcastReceiver {

    /**
     * The config whose map, fields and handler this receiver reads and drives; set once by the
     * constructor.
     */
    public final DataScoreConfig scoreConfig;

    // Reloads the configuration and notifies listeners if the enable state or any parameter changed.
    private void handleConfigUpdate() {
        // Runs before any comparison, so each check reads configValues as refreshFromProvider left
        // it, while the typed fields still hold what the last loadParams stored; calling
        // loadParams before the checks would make every check compare equal.
        scoreConfig.refreshFromProvider();
        DataScoreConfig config = scoreConfig;
        // The stored flag is compared with a fresh read of the map; e.g. stored false and a map
        // value of "true" gives enableChanged true.
        boolean enableChanged = config.dataEvalDisabled != config.isDataEvalDisabled();
        boolean paramChanged = false;
        // Each check rereads one key and flags a mismatch with the field; the flag is only ever
        // set, never cleared, so one differing key is enough to trigger a reload.
        if (config.validDnsLatency != EffectUtils.getConfigInt(10, config, "OPLUS_VALID_DNS_LANTENCY")) {
            paramChanged = true;
        }
        if (config.invalidDnsLatency != EffectUtils.getConfigInt(100000, config, "OPLUS_INVALID_DNS_LANTENCY")) {
            paramChanged = true;
        }
        if (config.goodDnsLatency != EffectUtils.getConfigInt(200, config, "OPLUS_GOOD_DNS_LANTENCY")) {
            paramChanged = true;
        }
        if (config.oneScoreDnsLatency != EffectUtils.getConfigInt(100, config, "OPLUS_ONE_SCORE_DNS_LANTENCY")) {
            paramChanged = true;
        }
        if (config.badDnsLatency != EffectUtils.getConfigInt(1500, config, "OPLUS_BAD_DNS_LATENCY")) {
            paramChanged = true;
        }
        if (config.goodTcpLatency != EffectUtils.getConfigInt(500, config, "OPLUS_GOOD_TCP_LATENCY")) {
            paramChanged = true;
        }
        if (config.badTcpLatency != EffectUtils.getConfigInt(1000, config, "OPLUS_BAD_TCP_LATENCY")) {
            paramChanged = true;
        }
        if (config.maxDnsTimeout != EffectUtils.getConfigInt(5000, config, "OPLUS_MAX_DNS_TIMEOUT")) {
            paramChanged = true;
        }
        if (config.maxReqNetworkTimeout != EffectUtils.getConfigInt(15000, config, "OPLUS_MAX_REQ_NETWORK_TIMEOUT")) {
            paramChanged = true;
        }
        // Two keys share this check: the DNS factor and the raw per-app TCP latency string, which
        // is compared as text, so "a:300" versus "a:300 " counts as a change.
        if (config.fgDnsFactor != EffectUtils.getConfigInt(30, config, "OPLUS_FG_DNS_FACTOR")
                || !config.appsTcpLatencyConfig.equals(config.getStringParam("OPLUS_GOOD_APPS_TCP_LATENCY", "500"))) {
            paramChanged = true;
        }
        if (config.badScore != EffectUtils.getConfigInt(60, config, "OPLUS_BAD_SCORE")) {
            paramChanged = true;
        }
        if (config.maybeNormalScore != EffectUtils.getConfigInt(70, config, "OPLUS_MAYBE_NORMAL_SCORE")) {
            paramChanged = true;
        }
        if (config.goodScore != EffectUtils.getConfigInt(80, config, "OPLUS_GOOD_SCORE")) {
            paramChanged = true;
        }
        if (config.bestScore != EffectUtils.getConfigInt(90, config, "OPLUS_BEST_SCORE")) {
            paramChanged = true;
        }
        if (config.maxScore != EffectUtils.getConfigInt(100, config, "OPLUS_MAX_SCORE")) {
            paramChanged = true;
        }
        if (config.goodScoreRecordInterval != EffectUtils.getConfigInt(20, config, "OPLUS_GOOD_SCORE_RECORD_INTERVAL")) {
            paramChanged = true;
        }
        if (config.badScoreRecordInterval != EffectUtils.getConfigInt(20, config, "OPLUS_BAD_SCORE_RECORD_INTERVAL")) {
            paramChanged = true;
        }
        if (!config.checkNetworkServer.equals(config.getStringParam("OPLUS_CHECK_NETWORK_SERVER", ""))) {
            paramChanged = true;
        }
        if (!config.videoScoreActivities.equals(config.getStringParam("OPLUS_VIDEO_SCORE_ACTIVITIES", "DEFAULT_VIDEO_ACTIVITIES"))) {
            paramChanged = true;
        }
        // Floats are compared exactly; an unchanged value still matches because loadParams stored
        // the floatValue() of the same parse, e.g. 0.1f both times.
        if (config.ratePercent != config.getFloatParam("OPLUS_RATE_PERCENT", Float.valueOf(0.1f)).floatValue()) {
            paramChanged = true;
        }
        if (config.rsrpPercent != config.getFloatParam("OPLUS_RSRP_PERCENT", Float.valueOf(0.1f)).floatValue()) {
            paramChanged = true;
        }
        if (config.rsrqPercent != config.getFloatParam("OPLUS_RSRQ_PERCENT", Float.valueOf(0.1f)).floatValue()) {
            paramChanged = true;
        }
        if (config.snrPercent != config.getFloatParam("OPLUS_SNR_PERCENT", Float.valueOf(0.4f)).floatValue()) {
            paramChanged = true;
        }
        if (config.blerPercent != config.getFloatParam("OPLUS_BLER_PERCENT", Float.valueOf(0.3f)).floatValue()) {
            paramChanged = true;
        }
        if (!config.gameAppList.equals(config.getStringParam("OPLUS_GAME_APP_LIST", "com.tencent.tmgp.sgame,com.tencent.lolm"))) {
            paramChanged = true;
        }
        if (!config.noCalcScoreList.equals(config.getStringParam("OPLUS_NO_CALC_SCORE_LIST",
                "com.android.launcher,com.android.systemui,com.oplus.games,com.oplus.cosa,com.heytap.openid,com.android.contacts,com.android.permissioncontroller,com.oplus.appplatform,com.oplus.stdsp,com.oplus.logkit,com.qti.qcc,com.google.android.webview"))) {
            paramChanged = true;
        }
        if (config.targetGoodRate != EffectUtils.getConfigInt(2, config, "OPLUS_TARGET_GOOD_RATE")) {
            paramChanged = true;
        }
        if (config.targetWorstRate != config.getIntParam("OPLUS_TARGET_WORST_RATE", 0).intValue()) {
            paramChanged = true;
        }
        if (config.targetGoodRsrp != EffectUtils.getConfigInt(-110, config, "OPLUS_TARGET_GOOD_RSRP")) {
            paramChanged = true;
        }
        if (config.targetWorstRsrp != EffectUtils.getConfigInt(-126, config, "OPLUS_TARGET_WORST_RSRP")) {
            paramChanged = true;
        }
        if (config.targetGoodRsrq != EffectUtils.getConfigInt(-12, config, "OPLUS_TARGET_GOOD_RSRQ")) {
            paramChanged = true;
        }
        if (config.targetWorstRsrq != EffectUtils.getConfigInt(-20, config, "OPLUS_TARGET_WORST_RSRQ")) {
            paramChanged = true;
        }
        if (config.targetGoodSnr != config.getIntParam("OPLUS_TARGET_GOOD_SNR", 0).intValue()) {
            paramChanged = true;
        }
        if (config.targetWorstSnr != EffectUtils.getConfigInt(-10, config, "OPLUS_TARGET_WORST_SNR")) {
            paramChanged = true;
        }
        // Doubles follow the same exact-match rule as the floats above.
        if (config.targetGoodBler != config.getDoubleParam("OPLUS_TARGET_GOOD_BLER", Double.valueOf(0.1d)).doubleValue()) {
            paramChanged = true;
        }
        if (config.targetWorstBler != config.getDoubleParam("OPLUS_TARGET_WORST_BLER", Double.valueOf(0.3d)).doubleValue()) {
            paramChanged = true;
        }
        // The game level list is compared as its raw string, not as the parsed gameLevels array.
        if (!config.gameLevel.equals(config.getStringParam("OPLUS_GAME_LEVEL", "90,120,150,200,250,300,400,500"))) {
            paramChanged = true;
        }
        // loadParams runs before either message is sent, so a listener handling message 1 reads
        // the new dataEvalDisabled and one handling message 2 sees the new fields; both messages
        // go out when both kinds of change occur.
        if (enableChanged || paramChanged) {
            config.loadParams();
            if (enableChanged) {
                config.handler.obtainMessage(1).sendToTarget();
            }
            if (paramChanged) {
                config.handler.obtainMessage(2).sendToTarget();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkUtils.logDebugWithTag("DataScoreConfig", this + ", " + scoreConfig.filterName + ", onReceive intent = " + intent);
        if (intent != null) {
            try {
                // Only broadcasts whose list names this config's filter start a reload; a missing
                // extra gives null and the broadcast is ignored.
                ArrayList<String> updateFiles = intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST");
                if (updateFiles != null && updateFiles.contains(scoreConfig.filterName)) {
                    // The reload is posted, not run here, so it runs later as its own message on
                    // the handler's looper.
                    scoreConfig.handler.post(new DataScoreTask(this, 0));
                }
            } catch (Exception exx) {
                exx.printStackTrace();
            }
        }
    }

    public DataScoreConfig$1(DataScoreConfig config) {
        scoreConfig = config;
    }

    /**
     * Static entry point that lets outside code run the private handleConfigUpdate for a given
     * receiver.
     */
    public static void runReceiveTask(DataScoreConfig$1 dataScoreConfig$1) 
    {
        dataScoreConfig$1.handleConfigUpdate();
    }
}
