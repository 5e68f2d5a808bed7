/*
 * Holds data-limit settings read from an XML update file, exposes them as parsed fields and sets,
 * and keeps listeners that are told of changes. XML text goes into configMap through
 * DataLimitRomUpdateInfo, and loadConfigs turns configMap entries into the numeric slots,
 * thresholds, rate map and package or activity sets. RomUpdateHandler fans messages 1 and 2 out to
 * listeners, and both the settings observer and the update receiver route through it. The
 * constructor calls loadLocalOrAsset, registers both sources of change, then runs loadConfigs, so
 * fields hold their defaults until then.
 */
package com.oplus.nas.data.datalimit;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.oplus.nas.comm.rus.NasRomUpdateHelper;
import com.oplus.nas.data.comm.NetworkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DataLimitConfig extends NasRomUpdateHelper {
    /**
     * Shared instance, created lazily by getInstance under the class lock.
     */
    public static DataLimitConfig instance;
    /**
     * Raw key-to-text entries filled by parseContentFromXML; every derived field below is read
     * from here through getConfig.
     */
    public HashMap<String, String> configMap = new HashMap<>();
    public final ArrayList<IConfigChange> configChangeListeners = new ArrayList<>();
    public Context context;
    public HashMap<String, Integer> rateMap = new HashMap<>();
    public HashSet<String> forceLimitApps = new HashSet<>();
    public HashSet<String> highLimitActivities = new HashSet<>();
    public HashSet<String> mediumLimitActivities = new HashSet<>();
    public HashSet<String> lowLimitActivities = new HashSet<>();
    public HashSet<String> txLimitActivities = new HashSet<>();
    public HashSet<String> ignoreLimitApps = new HashSet<>();
    public HashSet<String> speedWhiteApps = new HashSet<>();
    public HashSet<String> dpiSpeedApps = new HashSet<>();
    /**
     * Eleven numeric slots parsed from OPLUS_DATA_LIMIT_CONFIG: slot 0 drives featureEnabled, slot
     * 10 extraEnabled, and slots 2, 3, 6, 7 and 8 replace the thresholds below only when non-zero.
     */
    public int[] configValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public boolean featureEnabled = false;
    public boolean extraEnabled = false;
    public int lowRateThreshold = 30;
    public int mediumRateThreshold = 50;
    public int highRateThreshold = 3200;
    public int rateLimitCount = 2;
    public int minRate = 600;
    /**
     * Cached result of isEngineerEnabled, refreshed by the settings observer; message 1 passes
     * featureEnabled combined with this value.
     */
    public boolean engineerEnable = true;
    /**
     * Raw strings from the last loadConfigs, kept so the update receiver can tell whether a key's
     * text changed.
     */
    public String forceLimitAppConfig = "jusUnknownApp";
    public String mustLimitAppConfig = "jusUnknownApp";
    public String highLimitActivityConfig = "jusUnknownHighLimitActivity";
    public String mediumLimitActivityConfig = "jusUnknownMediumLimitActivity";
    public String lowLimitActivityConfig = "jusUnknownLowLimitActivity";
    public String txLimitActivityConfig = "jusUnknownTxActivity";
    public String ignoreLimitAppConfig = "jusUnknownApp";
    public String speedWhiteAppConfig = "jusUnknownApp";
    public String dpiSpeedAppConfig = "jusUnknownApp";
    public String networkServerHost = "justUnknownHost";
    public String configValuesString = "0,0,0,0,0,0,0,0,0,0,0";
    public RomUpdateHandler romUpdateHandler;
    public final HashMap<String, Pair<Integer, Integer>> appPriorityPairs = new HashMap<>();

    /**
     * Both callbacks have empty defaults, so a listener overrides only the one it needs; they are
     * invoked on the RomUpdateHandler's looper.
     */
    public interface IConfigChange {
        default void featureEnableChange(boolean enabled) {
        }

        default void featureParamChange() {
        }
    }

    /**
     * The constructor creates two of these as primaryInfo and secondaryInfo, and both write into
     * the enclosing config's single configMap.
     */
    public class DataLimitRomUpdateInfo extends NasRomUpdateHelper.UpdateInfo {
        public DataLimitRomUpdateInfo() {
            super();
        }

        /**
         * Stores the text of each element met inside a defualtconfig block, or inside a
         * datalimitconfig block whose first attribute matches the current country ISO code,
         * ignoring case. A defualtconfig end tag clears inDefault and parsing continues, so a
         * later matching region can override default keys. The matching region's end tag returns
         * at once, so blocks after it cannot overwrite its values.
         */
        @Override // com.oplus.nas.comm.rus.NasRomUpdateHelper.UpdateInfo
        public void parseContentFromXML(String content) {
            StringReader configReader = null;
            // Numeric value of XmlPullParser.START_TAG; the 1 and 3 in the loop are END_DOCUMENT
            // and END_TAG.
            final int EVENT_TYPE_START = 2;
            NetworkUtils.logDebugWithTag("DataLimitConfig", "parseContentFromXML");
            if (content == null) {
                NetworkUtils.logDebugWithTag("DataLimitConfig", "\tcontent is null");
                return;
            }
            try {
                XmlPullParser parser = Xml.newPullParser();
                boolean inDefault = false;
                configReader = new StringReader(content);
                parser.setInput(configReader);
                // Set when the event after a start tag was not its text.
                boolean pending = false;
                // When pending is set, the event already read by the inner next() is handled
                // without advancing; otherwise the parser moves one event on. The loop ends at
                // END_DOCUMENT.
                for (int eventType = parser.getEventType(); eventType != 1; eventType = pending ? parser.getEventType() : parser.next()) {
                    pending = false;
                    if (eventType == EVENT_TYPE_START) {
                        String name = parser.getName();
                        if ("defualtconfig".equals(name)) {
                            inDefault = true;
                            NetworkUtils.logDebugWithTag("DataLimitConfig", " start read default config");
                        }
                        // Only the first attribute is checked, whatever its name.
                        if ("datalimitconfig".equals(name) && parser.getAttributeCount() > 0) {
                            String tempString = parser.getAttributeValue(0);
                            if (tempString != null && NetworkUtils.getCurrentCountryIso().equalsIgnoreCase(tempString)) {
                                inDefault = true;
                            }
                        }
                        // The block's own wrapper tag is stored too when text follows it. An
                        // element with no text is not stored, and getConfig treats it as missing.
                        if (inDefault) {
                            // Moves to the element's text, so each key element is expected to hold
                            // only text. Any other event is handled next instead of being skipped.
                            if (parser.next() != XmlPullParser.TEXT) {
                                pending = true;
                                continue;
                            }
                            String text = parser.getText();
                            // A repeated key overwrites the earlier value, so the last occurrence
                            // in the accepted blocks wins.
                            DataLimitConfig.this.configMap.put(name, text);
                            NetworkUtils.logDebugWithTag("DataLimitConfig", name + ":" + text);
                        }
                    } else if (eventType == 3) {
                        String name2 = parser.getName();
                        NetworkUtils.logDebugWithTag("DataLimitConfig", name2 + "_END");
                        if ("defualtconfig".equals(name2) && inDefault) {
                            inDefault = false;
                            NetworkUtils.logDebugWithTag("DataLimitConfig", "  read default done!");
                        }
                        if ("datalimitconfig".equals(name2) && inDefault) {
                            NetworkUtils.logDebugWithTag("DataLimitConfig", "  read region done!");
                            // The matching region is complete: stop parsing, the reader is closed below
                            return;
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                // A malformed document keeps whatever entries were stored before the error.
                NetworkUtils.logErrorWithTag("DataLimitConfig", "Got XmlPullParserException." + e.getMessage());
            } catch (IOException e) {
                NetworkUtils.logErrorWithTag("DataLimitConfig", "Got IOException." + e.getMessage());
            } finally {
                if (configReader != null) {
                    NetworkUtils.logDebugWithTag("DataLimitConfig", " close file!");
                    configReader.close();
                }
            }
            NetworkUtils.logDebugWithTag("DataLimitConfig", "xml file parse end!");
        }
    }

    /**
     * Runs on the looper passed to the constructor: message 1 reports the enable state, message 2
     * a parameter change. Listeners run under the list's lock, so addConfigChangeListener waits
     * while they are being called.
     */
    public class RomUpdateHandler extends Handler {
        public RomUpdateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int i = msg.what;
            if (i == 1) {
                DataLimitConfig dataLimitConfig = DataLimitConfig.this;
                synchronized (dataLimitConfig.configChangeListeners) {
                    Iterator<IConfigChange> it = dataLimitConfig.configChangeListeners.iterator();
                    while (it.hasNext()) {
                        // The flag sent is true only while featureEnabled is true and
                        // engineerEnable is true.
                        it.next().featureEnableChange(dataLimitConfig.featureEnabled && dataLimitConfig.engineerEnable);
                    }
                }
            } else if (i == 2) {
                DataLimitConfig dataLimitConfig2 = DataLimitConfig.this;
                synchronized (dataLimitConfig2.configChangeListeners) {
                    Iterator<IConfigChange> it2 = dataLimitConfig2.configChangeListeners.iterator();
                    while (it2.hasNext()) {
                        it2.next().featureParamChange();
                    }
                }
            }
        }
    }

    /**
     * Returns the one shared instance; context and looper are used only by the first call, and
     * later arguments are ignored.
     */
    public static DataLimitConfig getInstance(Context context, Looper looper) {
        DataLimitConfig dataLimitConfig;
        synchronized (DataLimitConfig.class) {
            if (instance == null) {
                synchronized (DataLimitConfig.class) {
                    if (instance == null) {
                        instance = new DataLimitConfig(context, looper);
                    }
                }
            }
            dataLimitConfig = instance;
        }
        return dataLimitConfig;
    }

    /**
     * The handler is built first because the receiver and the observer are bound to it, and
     * loadConfigs runs after loadLocalOrAsset so the fields reflect the loaded map. A failure
     * while loading or registering the receiver is logged and construction goes on with whatever
     * configMap holds.
     */
    public DataLimitConfig(Context context, Looper looper) {
        super(context, "network_data_otunnelconfig", "network_data_otunnelconfig.xml");
        this.context = context;
        this.romUpdateHandler = new RomUpdateHandler(looper);
        DataLimitRomUpdateInfo mLastOsaRomUpdateInfo = new DataLimitRomUpdateInfo();
        DataLimitRomUpdateInfo mCurrentRomUpdateInfo = new DataLimitRomUpdateInfo();
        this.primaryInfo = mLastOsaRomUpdateInfo;
        this.secondaryInfo = mCurrentRomUpdateInfo;
        try {
            loadLocalOrAsset();
            IntentFilter filter = new IntentFilter();
            filter.addAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
            // The permission limits which senders can deliver the broadcast, and the handler
            // argument makes onReceive run on the handler's looper.
            this.context.registerReceiver(new DataLimitConfig$2(this), filter, "oplus.permission.OPLUS_COMPONENT_SAFE", this.romUpdateHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Handler handler = this.romUpdateHandler;
        // notifyForDescendants is true, so changes to URIs under this setting also fire the
        // observer.
        this.context.getContentResolver().registerContentObserver(Settings.System.getUriFor("oplus.radio.data_limit_config"), true, new DataLimitConfig$1(this, handler));
        // Seeded here so the observer reports only later changes relative to this value.
        this.engineerEnable = isEngineerEnabled();
        NetworkUtils.logDebugWithTag("DataLimitConfig", "mEngineerEnable " + this.engineerEnable);
        loadConfigs();
        NetworkUtils.logDebugWithTag("DataLimitConfig", "dump: " + getClass().getSimpleName());
        for (String key : this.configMap.keySet()) {
            NetworkUtils.logDebugWithTag("DataLimitConfig", "\t" + key + ":" + this.configMap.get(key));
        }
    }

    /**
     * Rebuilds fields from configMap in three steps: numeric slots, then cached raw strings, then
     * the rate map and sets. minRate is set before parseRateMap runs, so a new slot 8 value
     * already applies to the rates parsed in the same call.
     */
    public final void loadConfigs() {
        this.configValuesString = getConfig("OPLUS_DATA_LIMIT_CONFIG", "0,0,0,0,0,0,0,0,0,0,0");
        NetworkUtils.logDebugWithTag("DataLimitConfig", "getOplusDataLimitConfigs:" + this.configValuesString);
        String[] values = this.configValuesString.split(",");
        // Example: "1,0,40" sets slots 0, 1 and 2 to 1, 0 and 40 and leaves slots 3 to 10 as they
        // were. Spaces around an entry are ignored. A non-numeric entry stops parsing; it and the
        // later slots keep their previous values, after the earlier slots have been set.
        for (int i = 0; i < Math.min(this.configValues.length, values.length); i++) {
            try {
                this.configValues[i] = Integer.parseInt(values[i].trim());
            } catch (NumberFormatException e) {
                NetworkUtils.logWarnWithTag("DataLimitConfig", "invalid config value: " + values[i]);
                break;
            }
        }
        this.featureEnabled = this.configValues[0] != 0;
        int i1 = this.configValues[1];
        this.extraEnabled = this.configValues[10] != 0;
        // Zero keeps the current value rather than resetting it: e.g. slot 2 = 0 after a load that
        // set 40 leaves lowRateThreshold at 40.
        if (this.configValues[2] != 0) {
            this.lowRateThreshold = this.configValues[2];
        }
        if (this.configValues[3] != 0) {
            this.mediumRateThreshold = this.configValues[3];
        }
        if (this.configValues[4] != 0) {
            int i2 = this.configValues[4];
        }
        if (this.configValues[5] != 0) {
            int i3 = this.configValues[5];
        }
        if (this.configValues[6] != 0) {
            this.highRateThreshold = this.configValues[6];
        }
        if (this.configValues[7] != 0) {
            this.rateLimitCount = this.configValues[7];
        }
        if (this.configValues[8] != 0) {
            this.minRate = this.configValues[8];
        }
        int i4 = this.configValues[9];
        // Any exception in this block skips the remaining assignments, leaving the later fields as
        // the previous load set them.
        try {
            this.forceLimitAppConfig = getConfig("OPLUS_FORCE_LIMIT_APP", "jusUnknownApp");
            this.mustLimitAppConfig = getConfig("OPLUS_MUST_LIMIT_APP", "jusUnknownApp");
            this.highLimitActivityConfig = getConfig("OPLUS_HIGH_LIMIT_ACTIVITY", "jusUnknownHighLimitActivity");
            this.mediumLimitActivityConfig = getConfig("OPLUS_MEDIUM_LIMIT_ACTIVITY", "jusUnknownMediumLimitActivity");
            this.lowLimitActivityConfig = getConfig("OPLUS_LOW_LIMIT_ACTIVITY", "jusUnknownLowLimitActivity");
            this.txLimitActivityConfig = getConfig("OPLUS_TX_LIMIT_ACTIVITY", "jusUnknownTxActivity");
            this.ignoreLimitAppConfig = getConfig("OPLUS_IGNORE_LIMIT_APP", "jusUnknownApp");
            this.speedWhiteAppConfig = getConfig("OPLUS_LIMIT_SPEED_WHITE_APPS", "jusUnknownApp");
            this.dpiSpeedAppConfig = getConfig("OPLUS_DPI_SPEED_APP", "");
            this.networkServerHost = getConfig("CHECK_NETWORK_SERVER", "justUnknownHost");
            // The rate map and the first six sets are merged into, so entries from earlier loads
            // stay, while the last two sets are replaced by fresh ones.
            this.rateMap.putAll(parseRateMap(this.forceLimitAppConfig));
            this.forceLimitApps.addAll(parseAppList(this.mustLimitAppConfig));
            this.highLimitActivities.addAll(parseAppList(this.highLimitActivityConfig));
            this.mediumLimitActivities.addAll(parseAppList(this.mediumLimitActivityConfig));
            this.lowLimitActivities.addAll(parseAppList(this.lowLimitActivityConfig));
            this.txLimitActivities.addAll(parseAppList(this.txLimitActivityConfig));
            this.ignoreLimitApps.addAll(parseAppList(this.ignoreLimitAppConfig));
            this.speedWhiteApps = parseAppList(this.speedWhiteAppConfig);
            this.dpiSpeedApps = parseAppList(this.dpiSpeedAppConfig);
        } catch (Exception e) {
            NetworkUtils.logWarnWithTag("DataLimitConfig", "parseRUSString maybe Exception!" + e);
        }
    }

    /**
     * A listener already present, by equals, is not added again, so registering twice still gives
     * one callback per message.
     */
    public final void addConfigChangeListener(IConfigChange listener) {
        synchronized (this.configChangeListeners) {
            if (!this.configChangeListeners.contains(listener)) {
                this.configChangeListeners.add(listener);
            }
        }
    }

    /**
     * True when the setting is unset or empty; false only when its text starts with 0, e.g. "0,1"
     * gives false and "10" gives true.
     */
    public final boolean isEngineerEnabled() {
        String dataLimitConfig = Settings.System.getString(this.context.getContentResolver(), "oplus.radio.data_limit_config");
        if (TextUtils.isEmpty(dataLimitConfig)) {
            return true;
        }
        return !dataLimitConfig.startsWith("0");
    }

    /**
     * Parses comma-separated pkg:rate entries, splitting at the last colon, and raises any rate at
     * or below minRate to minRate. Example with minRate 600: "a.b:500,c.d:900" gives a.b=600 and
     * c.d=900. Entries with no colon, or starting with one, are skipped; a non-numeric rate ends
     * parsing and returns the entries read so far.
     */
    public final HashMap<String, Integer> parseRateMap(String configStr) {
        HashMap<String, Integer> ret = new HashMap<>();
        try {
            String[] needLimitStrArray = configStr.split(",");
            int len = needLimitStrArray.length;
            for (int i = 0; i < len; i++) {
                int index = needLimitStrArray[i].lastIndexOf(":");
                if (index > 0) {
                    int rate = Integer.parseInt(needLimitStrArray[i].substring(index + 1));
                    String pkg = needLimitStrArray[i].substring(0, index);
                    int i2 = this.minRate;
                    if (rate <= i2) {
                        rate = i2;
                    }
                    ret.put(pkg, Integer.valueOf(rate));
                }
            }
        } catch (Exception e) {
            NetworkUtils.logWarnWithTag("DataLimitConfig", "getNeedRateFromRUS! exception = " + e);
        }
        return ret;
    }

    /**
     * Empty text when no host is cached; otherwise the result of NetworkUtils.getNetworkConfigUrl
     * for that host.
     */
    public final String getNetworkServerInfo() {
        String str = this.networkServerHost;
        if (str == null) {
            return "";
        }
        String mCheckNetworkServer = NetworkUtils.getNetworkConfigUrl(this.context, str);
        NetworkUtils.logDebugWithTag("DataLimitConfig", "mCheckNetworkServer=" + mCheckNetworkServer);
        return mCheckNetworkServer;
    }

    /**
     * Falls back to defValue only when the map holds no non-null value for the key.
     */
    public final String getConfig(String key, String defValue) {
        String value = this.configMap.get(key);
        return value == null ? defValue : value;
    }

    /**
     * Splits on commas and drops empty pieces, e.g. "a,,b" gives {a, b}; duplicates collapse in
     * the set, and a null argument throws.
     */
    public final HashSet<String> parseAppList(String appConfig) {
        String[] app = appConfig.split(",");
        HashSet<String> appList = new HashSet<>();
        for (String str : app) {
            if (!TextUtils.isEmpty(str)) {
                appList.add(str);
            }
        }
        return appList;
    }

    /**
     * A null field yields a fresh empty set; otherwise the live set itself is returned, so a
     * caller's edits change it.
     */
    public final HashSet<String> getSpeedWhiteApps() {
        HashSet<String> hashSet = this.speedWhiteApps;
        return hashSet == null ? new HashSet<>() : hashSet;
    }
}
