/*
 * Holds the thresholds, weights and app lists for data-network scoring. They are read from a
 * ROM-update XML file into a string map and then turned into typed public fields. The constructor
 * sets up the base update helper, a handler on the given looper and two parsers, loads the local
 * or asset file, registers the update receiver and finally calls loadParams. The parser fills
 * configValues keyed by tag name, and loadParams converts those strings, falling back to a fixed
 * default for each missing or unparsable value. IConfigChange listeners hear of changes only
 * through RomUpdateHandler messages 1 and 2.
 */
package com.oplus.nas.data.datascore;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import com.oplus.nas.comm.rus.NasRomUpdateHelper;
import com.oplus.nas.data.comm.NetworkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import util.EffectUtils;

public final class DataScoreConfig extends NasRomUpdateHelper {
    public static DataScoreConfig instance;

    public int badScore = 0;

    public int badScoreRecordInterval = 0;

    public float blerPercent;

    public String checkNetworkServer = "";

    public Context context2;

    /**
     * Listeners are called in list order, on the handler's looper, when message 1 or 2 arrives.
     */
    public ArrayList<IConfigChange> configChangeListeners = new ArrayList<>();

    /**
     * Raw values keyed by XML tag name; filled by the parser and read by the get*Param methods and
     * isDataEvalDisabled. The map is never cleared here, so a key from an earlier parse stays
     * until a later parse overwrites it.
     */
    public HashMap<String, String> configValues = new HashMap<>();

    public int bestScore = 0;

    public int goodScore = 0;

    public int maxScore = 0;

    public int goodScoreRecordInterval = 0;

    public int badDnsLatency = 0;

    public int badTcpLatency = 0;

    public float ratePercent;

    public float rsrpPercent;

    public float rsrqPercent;

    public float snrPercent;

    public String gameAppList = "";

    public String noCalcScoreList = "";

    public int targetGoodRate = 2;

    public int targetWorstRate = 0;

    public int targetGoodRsrp = -110;

    public int targetWorstRsrp = -126;

    public int targetGoodRsrq = -12;

    public int targetWorstRsrq = -20;

    public int targetGoodSnr = 0;

    public int targetWorstSnr = -10;

    public double targetGoodBler = 0.1;

    public double targetWorstBler = 0.3;

    public String gameLevel;

    /**
     * Defaults for the eight game levels; loadParams overwrites the elements in place only when
     * OPLUS_GAME_LEVEL splits into exactly eight values.
     */
    public int[] gameLevels = {90, 120, 150, 200, 250, 300, 400, 500};

    /**
     * Per-app TCP latency thresholds parsed from appsTcpLatencyConfig; loadParams adds or replaces
     * entries and does not remove any.
     */
    public HashMap<String, Integer> appTcpLatencies = new HashMap<>();

    /**
     * Enable flag as of the last loadParams; the receiver compares it with the live map value to
     * detect an enable change.
     */
    public boolean dataEvalDisabled = false;

    public int fgDnsFactor = 0;

    public int goodDnsLatency = 0;

    public int oneScoreDnsLatency = 0;

    public int goodTcpLatency = 0;

    public RomUpdateHandler handler;

    public int invalidDnsLatency = 0;

    public int maxDnsTimeout = 0;

    public int maxReqNetworkTimeout = 0;

    public int maybeNormalScore = 0;

    public String videoScoreActivities = "";

    public String appsTcpLatencyConfig = "";

    public int validDnsLatency = 0;

    /**
     * Rebuilt by loadParams while holding a lock on this list itself.
     */
    public final ArrayList<String> videoActivities = new ArrayList<>();

    /**
     * Both callbacks have empty defaults, so a listener overrides only what it needs;
     * featureEnableChange receives true when evaluation is enabled.
     */
    public interface IConfigChange {
        default void featureParamChange() {
        }

        default void featureEnableChange(boolean on) {
        }
    }

    public class DataScoreRomUpdateInfo extends NasRomUpdateHelper.UpdateInfo {
        /**
         * Walks the XML with a pull parser and stores, under its tag name, the text of each
         * element inside an active section. A section is active from a "defualtconfig" start tag
         * until its end tag. It is also active from a "datascoreconfig" start tag whose first
         * attribute equals the current country ISO, ignoring case, until that element ends.
         * Because put overwrites, region values replace defaults of the same name when the default
         * section comes first; e.g. default OPLUS_BAD_SCORE 60 followed by region 55 leaves 55.
         */
        @Override
        public void parseContentFromXML(String content) {
            NetworkUtils.logDebugWithTag("DataScoreConfig", "parseContentFromXML");
            if (content == null) {
                NetworkUtils.logDebugWithTag("DataScoreConfig", "content is null");
                return;
            }
            String country = "";
            StringReader contentReader = null;
            try {
                boolean defualtConfig = false;
                XmlPullParser xp = Xml.newPullParser();
                contentReader = new StringReader(content);
                xp.setInput(contentReader);
                int xmlEventType = xp.getEventType();
                // Event codes follow XmlPullParser: 1 is END_DOCUMENT, 2 is START_TAG and 3 is
                // END_TAG.
                while (xmlEventType != 1) {
                    if (xmlEventType == 2) {
                        String xmlLabelName = xp.getName();
                        if ("defualtconfig".equals(xmlLabelName)) {
                            NetworkUtils.logDebugWithTag("DataScoreConfig", "start read default config");
                            defualtConfig = true;
                        }
                        // country is assigned inside the condition; a region element with no
                        // attributes, or for another country, leaves the flag as it was.
                        if ("datascoreconfig".equals(xmlLabelName)
                                && xp.getAttributeCount() > 0
                                && (country = xp.getAttributeValue(0)) != null
                                && NetworkUtils.getCurrentCountryIso().equalsIgnoreCase(country)) {
                            defualtConfig = true;
                        }
                        if (defualtConfig) {
                            // The extra next() moves onto the content right after the start tag,
                            // and getText reads it as the value; the loop's own next() then moves
                            // on from there. When that content is not text, getText can give null,
                            // which the getters treat as a missing key.
                            xp.next();
                            String configValue = xp.getText();
                            DataScoreConfig.this.configValues.put(xmlLabelName, configValue);
                            NetworkUtils.logDebugWithTag("DataScoreConfig", xmlLabelName + ":" + configValue);
                        }
                    } else if (xmlEventType == 3) {
                        String xmlLabelName = xp.getName();
                        NetworkUtils.logDebugWithTag("DataScoreConfig", xmlLabelName + "_END");
                        // Leaving the default section stops recording, so tags between sections
                        // are not stored.
                        if ("defualtconfig".equals(xmlLabelName) && defualtConfig) {
                            NetworkUtils.logDebugWithTag("DataScoreConfig", "  read default config done");
                            defualtConfig = false;
                        }
                        // Returning here ends parsing at the end of the matching region section;
                        // anything after it, including a later default section, is never read.
                        if ("datascoreconfig".equals(xmlLabelName) && defualtConfig) {
                            NetworkUtils.logDebugWithTag("DataScoreConfig", "  read region config done");
                            return;
                        }
                    }
                    xmlEventType = xp.next();
                }
            } catch (XmlPullParserException e) {
                NetworkUtils.logErrorWithTag("DataScoreConfig", "Got XmlPullParserException." + e.getMessage());
            } catch (IOException iOException) {
                NetworkUtils.logErrorWithTag("DataScoreConfig", "Got IOException." + iOException.getMessage());
            } finally {
                if (contentReader != null) {
                    NetworkUtils.logDebugWithTag("DataScoreConfig", " close file");
                    contentReader.close();
                }
            }
            NetworkUtils.logDebugWithTag("DataScoreConfig", "xml file parse end!");
        }

        public DataScoreRomUpdateInfo() {
            super();
        }
    }

    /**
     * A missing key gives false; otherwise Boolean.parseBoolean gives true only for "true" in any
     * letter case, so "1" or "yes" also mean false.
     */
    public final boolean isDataEvalDisabled() {
        String configValue = this.configValues.get("OPLUS_DISABLE_DATA_EVAL");
        if (configValue == null) {
            return false;
        }
        Boolean disable = false;
        try {
            disable = Boolean.valueOf(Boolean.parseBoolean(configValue));
        } catch (NumberFormatException e) {
            NetworkUtils.logDebugWithTag("DataScoreConfig", "parse exception:" + e);
        }
        return disable.booleanValue();
    }

    /**
     * Returns "" when checkNetworkServer is null or the lookup throws; the exception is logged,
     * not rethrown.
     */
    public final String getNetCheckUrl() {
        String url = "";
        if (this.checkNetworkServer != null) {
            try {
                url = NetworkUtils.getNetworkConfigUrl(this.context2, this.checkNetworkServer);
                NetworkUtils.logDebugWithTag("DataScoreConfig", "mCheckNetworkServer=" + url);
            } catch (Exception e) {
                NetworkUtils.logErrorWithTag("DataScoreConfig", "getNetCheckUrl exception = " + e);
            }
        }
        return url;
    }

    /**
     * A key stored with a null value, which the parser can produce, also gives the default.
     */
    public final String getStringParam(String paramName, String defaultValue) {
        String value = this.configValues.get(paramName);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * defaultValue must be non-null because it is unboxed first. A missing key returns the same
     * default object, while text that fails to parse, e.g. "abc", is logged and a new boxed copy
     * of the default is returned.
     */
    public final Double getDoubleParam(String paramName, Double defaultValue) {
        double value = defaultValue.doubleValue();
        String dobField = this.configValues.get(paramName);
        if (dobField == null) {
            return defaultValue;
        }
        try {
            double value2 = Double.parseDouble(dobField);
            return Double.valueOf(value2);
        } catch (NumberFormatException e) {
            NetworkUtils.logDebugWithTag("DataScoreConfig", "parse exception:" + e);
            return Double.valueOf(value);
        }
    }

    /**
     * Same rules as getDoubleParam, applied to float text; e.g. "0.25" gives 0.25f.
     */
    public final Float getFloatParam(String paramName, Float defaultValue) {
        float value = defaultValue.floatValue();
        String dobField = this.configValues.get(paramName);
        if (dobField == null) {
            return defaultValue;
        }
        try {
            float value2 = Float.parseFloat(dobField);
            return Float.valueOf(value2);
        } catch (NumberFormatException e) {
            NetworkUtils.logDebugWithTag("DataScoreConfig", "parse exception:" + e);
            return Float.valueOf(value);
        }
    }

    /**
     * Same rules for int text; e.g. "1.5" does not parse as an int and falls back to the default.
     */
    public final Integer getIntParam(String paramName, Integer defaultValue) {
        int value = defaultValue.intValue();
        String dobField = this.configValues.get(paramName);
        if (dobField == null) {
            return defaultValue;
        }
        try {
            int value2 = Integer.parseInt(dobField);
            return Integer.valueOf(value2);
        } catch (NumberFormatException e) {
            NetworkUtils.logDebugWithTag("DataScoreConfig", "parse exception:" + e);
            return Integer.valueOf(value);
        }
    }

    /**
     * Runs on the looper passed to the constructor, so every listener callback happens on that
     * thread.
     */
    public class RomUpdateHandler extends Handler {
        public RomUpdateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Iterator<IConfigChange> it = DataScoreConfig.this.configChangeListeners.iterator();
                    while (it.hasNext()) {
                        // Passes the enabled state, the inverse of dataEvalDisabled as read when
                        // the message is handled.
                        it.next().featureEnableChange(!DataScoreConfig.this.dataEvalDisabled);
                    }
                    return;
                case 2:
                    Iterator<IConfigChange> it2 = DataScoreConfig.this.configChangeListeners.iterator();
                    while (it2.hasNext()) {
                        it2.next().featureParamChange();
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Copies every parameter from configValues into its field, each with a fixed default. It then
     * derives videoActivities, appTcpLatencies and gameLevels from the string fields just set, so
     * those steps must stay after the assignments.
     */
    public final void loadParams() {
        int index = 0;
        this.dataEvalDisabled = isDataEvalDisabled();
        this.validDnsLatency = EffectUtils.getConfigInt(10, this, "OPLUS_VALID_DNS_LANTENCY");
        this.invalidDnsLatency = EffectUtils.getConfigInt(100000, this, "OPLUS_INVALID_DNS_LANTENCY");
        this.goodDnsLatency = EffectUtils.getConfigInt(200, this, "OPLUS_GOOD_DNS_LANTENCY");
        this.oneScoreDnsLatency = getIntParam("OPLUS_ONE_SCORE_DNS_LANTENCY", 100).intValue();
        this.badDnsLatency = EffectUtils.getConfigInt(1500, this, "OPLUS_BAD_DNS_LATENCY");
        this.goodTcpLatency = EffectUtils.getConfigInt(500, this, "OPLUS_GOOD_TCP_LATENCY");
        this.appsTcpLatencyConfig = getStringParam("OPLUS_GOOD_APPS_TCP_LATENCY", "500");
        this.badTcpLatency = EffectUtils.getConfigInt(1000, this, "OPLUS_BAD_TCP_LATENCY");
        this.maxDnsTimeout = EffectUtils.getConfigInt(5000, this, "OPLUS_MAX_DNS_TIMEOUT");
        this.maxReqNetworkTimeout = EffectUtils.getConfigInt(15000, this, "OPLUS_MAX_REQ_NETWORK_TIMEOUT");
        this.fgDnsFactor = EffectUtils.getConfigInt(30, this, "OPLUS_FG_DNS_FACTOR");
        this.badScore = EffectUtils.getConfigInt(60, this, "OPLUS_BAD_SCORE");
        this.maybeNormalScore = EffectUtils.getConfigInt(70, this, "OPLUS_MAYBE_NORMAL_SCORE");
        this.goodScore = EffectUtils.getConfigInt(80, this, "OPLUS_GOOD_SCORE");
        this.bestScore = EffectUtils.getConfigInt(90, this, "OPLUS_BEST_SCORE");
        this.maxScore = getIntParam("OPLUS_MAX_SCORE", 100).intValue();
        this.goodScoreRecordInterval = getIntParam("OPLUS_GOOD_SCORE_RECORD_INTERVAL", 20).intValue();
        this.badScoreRecordInterval = getIntParam("OPLUS_BAD_SCORE_RECORD_INTERVAL", 20).intValue();
        this.checkNetworkServer = getStringParam("OPLUS_CHECK_NETWORK_SERVER", "");
        this.videoScoreActivities = getStringParam("OPLUS_VIDEO_SCORE_ACTIVITIES", "DEFAULT_VIDEO_ACTIVITIES");
        this.ratePercent = getFloatParam("OPLUS_RATE_PERCENT", Float.valueOf(0.1f)).floatValue();
        this.rsrpPercent = getFloatParam("OPLUS_RSRP_PERCENT", Float.valueOf(0.1f)).floatValue();
        this.rsrqPercent = getFloatParam("OPLUS_RSRQ_PERCENT", Float.valueOf(0.1f)).floatValue();
        this.snrPercent = getFloatParam("OPLUS_SNR_PERCENT", Float.valueOf(0.4f)).floatValue();
        this.blerPercent = getFloatParam("OPLUS_BLER_PERCENT", Float.valueOf(0.3f)).floatValue();
        this.gameAppList = getStringParam("OPLUS_GAME_APP_LIST", "com.tencent.tmgp.sgame,com.tencent.lolm");
        this.noCalcScoreList = getStringParam("OPLUS_NO_CALC_SCORE_LIST", "com.android.launcher,com.android.systemui,com.oplus.games,com.oplus.cosa,com.heytap.openid,com.android.contacts,com.android.permissioncontroller,com.oplus.appplatform,com.oplus.stdsp,com.oplus.logkit,com.qti.qcc,com.google.android.webview");
        this.targetGoodRate = EffectUtils.getConfigInt(2, this, "OPLUS_TARGET_GOOD_RATE");
        this.targetWorstRate = getIntParam("OPLUS_TARGET_WORST_RATE", 0).intValue();
        this.targetGoodRsrp = EffectUtils.getConfigInt(-110, this, "OPLUS_TARGET_GOOD_RSRP");
        this.targetWorstRsrp = EffectUtils.getConfigInt(-126, this, "OPLUS_TARGET_WORST_RSRP");
        this.targetGoodRsrq = EffectUtils.getConfigInt(-12, this, "OPLUS_TARGET_GOOD_RSRQ");
        this.targetWorstRsrq = EffectUtils.getConfigInt(-20, this, "OPLUS_TARGET_WORST_RSRQ");
        this.targetGoodSnr = getIntParam("OPLUS_TARGET_GOOD_SNR", 0).intValue();
        this.targetWorstSnr = EffectUtils.getConfigInt(-10, this, "OPLUS_TARGET_WORST_SNR");
        this.targetGoodBler = getDoubleParam("OPLUS_TARGET_GOOD_BLER", Double.valueOf(0.1d)).doubleValue();
        this.targetWorstBler = getDoubleParam("OPLUS_TARGET_WORST_BLER", Double.valueOf(0.3d)).doubleValue();
        this.gameLevel = getStringParam("OPLUS_GAME_LEVEL", "90,120,150,200,250,300,400,500");
        synchronized (this.videoActivities) {
            this.videoActivities.clear();
            try {
                String[] appList = this.videoScoreActivities.split(",");
                // Splitting an empty string returns one empty element, so the isEmpty check, not
                // the length, catches an empty setting; the default string gives a single entry as
                // it is.
                if (appList.length == 0 || TextUtils.isEmpty(this.videoScoreActivities)) {
                    NetworkUtils.logError("split is empty");
                } else {
                    this.videoActivities.addAll(Arrays.asList(appList));
                }
            } catch (Exception e) {
                e.printStackTrace();
                NetworkUtils.logErrorWithTag("DataScoreConfig", "loadParament exception " + e.getMessage());
            }
        }
        // Each comma-separated item of the form name:latency becomes one map entry; e.g.
        // "a:300,b:400" maps a to 300 and b to 400. Items without exactly one colon, such as the
        // default "500", are skipped, and non-numeric text after the colon makes Integer.parseInt
        // throw out of this method.
        String[] game_latencies = this.appsTcpLatencyConfig.split(",");
        for (int i = 0; i < game_latencies.length; i++) {
            String[] tcpLatencyValues = game_latencies[i].split(":");
            if (tcpLatencyValues.length == 2) {
                this.appTcpLatencies.put(tcpLatencyValues[0], Integer.valueOf(Integer.parseInt(tcpLatencyValues[1])));
            }
        }
        synchronized (this.gameLevel) {
            String[] level = this.gameLevel.split(",");
            // Exactly eight values are required; any other count logs and keeps the previous
            // levels, e.g. "100,200" leaves all eight unchanged. A non-numeric entry throws
            // partway through, leaving the earlier elements already replaced.
            if (level.length != 8) {
                NetworkUtils.logDebug("game levels is samll than 8");
            } else {
                for (; index < level.length; index++) {
                    this.gameLevels[index] = Integer.parseInt(level[index]);
                }
            }
        }
    }

    /**
     * Reads the shared instance while holding the class lock.
     */
    public static synchronized DataScoreConfig getInstance() {
        DataScoreConfig dataScoreConfig;
        synchronized (DataScoreConfig.class) {
            dataScoreConfig = instance;
        }
        return dataScoreConfig;
    }

    public DataScoreConfig(Context context, Looper looper) {
        // Passes the two configuration names to the base update helper.
        super(context, "network_data_dataevalconfig", "network_data_dataevalconfig.xml");
        this.context2 = context;
        this.handler = new RomUpdateHandler(looper);
        // Both info objects are set before loadLocalOrAsset runs.
        this.primaryInfo = new DataScoreRomUpdateInfo();
        this.secondaryInfo = new DataScoreRomUpdateInfo();
        try {
            // A failure while loading or registering is printed and skipped, so loadParams below
            // still runs on whatever configValues holds and falls back to defaults for missing
            // keys.
            loadLocalOrAsset();
            IntentFilter filter = new IntentFilter();
            filter.addAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
            // Registered with the permission, so only senders holding it can deliver, and with the
            // handler as scheduler, so onReceive runs on the handler's looper.
            this.context2.registerReceiver(new DataScoreConfig$1(this), filter, "oplus.permission.OPLUS_COMPONENT_SAFE", this.handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadParams();
        // Logs every raw key and value once loading is done.
        NetworkUtils.logDebugWithTag("DataScoreConfig", "dump:");
        for (String name : this.configValues.keySet()) {
            NetworkUtils.logDebugWithTag("DataScoreConfig", name + ":" + this.configValues.get(name));
        }
    }
}
