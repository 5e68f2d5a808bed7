/*
 * Loads the DPI app list and enable flag from XML content handled through NasRomUpdateHelper, and
 * tells registered listeners when they change. The constructor loads local or bundled content
 * through the base class and registers for update broadcasts. Content reaching parseContentFromXML
 * is parsed into configMap, and applyConfig then turns configMap into dpiApps and dpiEnabled and
 * calls notifyConfigChange. A broadcast naming this filter reloads from the provider and
 * reapplies. Both the parse path and the broadcast path are posted to the same handler, so they
 * never overlap.
 */
package com.oplus.nas.data.dpi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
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

public final class DpiConfig extends NasRomUpdateHelper {
    private static final String DEFAULT_APP = "defualtconfig";
    public static final int DEFAULT_FLAG = 0;
    private static final String KEY_DPI_APPS = "OPLUS_DPI_APPS";
    private static final String KEY_DPI_EABLE = "OPLUS_DPI_EABLE";
    private static final String REGION_APP = "dpiconfig";
    private static final String TAG = "DpiConfig";
    public Context context;
    /**
     * Replaced, not merged, on each applyConfig. It stays empty until applyConfig first runs.
     */
    public HashSet<String> dpiApps = new HashSet<>();
    /**
     * Maps tag name to text, collected across parses. It is never cleared, so keys missing from
     * new content keep their earlier values.
     */
    public HashMap<String, String> configMap = new HashMap<>();
    public boolean dpiEnabled = false;
    public Handler handler;
    /**
     * notifyConfigChange iterates this set while holding its lock.
     */
    public final HashSet<IDpiConfigNotify> notifyListeners = new HashSet<>();

    /**
     * Both callbacks default to doing nothing, so a listener overrides only what it needs.
     * notifyConfigChange calls matchUidEnableChange before configChange.
     */
    public interface IDpiConfigNotify {
        default void configChange() {}

        default void matchUidEnableChange(boolean z) {}
    }

    public DpiConfig(Context context, Looper looper) {
        super(context, "network_data_dpiconfig", "network_data_dpiconfig.xml");
        this.context = context;
        // All parsing and applying is posted to this handler, so it runs on the given looper
        // rather than on the caller's thread.
        this.handler = new Handler(looper);
        this.primaryInfo = new DpiUpdateInfo();
        this.secondaryInfo = new DpiUpdateInfo();
        // Any exception here, from loading or from registration, is logged and swallowed. The
        // object may then receive no broadcasts.
        try {
            loadLocalOrAsset();
            IntentFilter filter = new IntentFilter();
            filter.addAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
            this.context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    NetworkUtils.logDebugWithTag(DpiConfig.TAG, this + ", " + DpiConfig.this.filterName + ", onReceive intent = " + intent);
                    if (intent != null) {
                        try {
                            ArrayList<String> filtList = intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST");
                            // The broadcast lists the filters that were updated. Work is done only
                            // when this helper's filterName is among them, and it is posted so it
                            // runs in order with parsing.
                            if (filtList != null && filtList.contains(DpiConfig.this.filterName)) {
                                DpiConfig.this.handler.post(() -> {
                                    DpiConfig.this.refreshFromProvider();
                                    DpiConfig.applyConfig(DpiConfig.this);
                                });
                            }
                        } catch (Exception e) {
                            NetworkUtils.logWarnWithTag(DpiConfig.TAG, "getUpdateFromProvider maybe Exception!" + e);
                        }
                    }
                }
            }, filter, "oplus.permission.OPLUS_COMPONENT_SAFE", this.handler);
        } catch (Exception e) {
            NetworkUtils.logDebugWithTag(TAG, "init failed!" + e.getMessage());
        }
    }

    public class DpiUpdateInfo extends NasRomUpdateHelper.UpdateInfo {
        private DpiUpdateInfo() {
            super();
        }

        @Override
        public void parseContentFromXML(final String contentString) {
            NetworkUtils.logDebugWithTag(DpiConfig.TAG, "parseContentFromXML " + contentString);
            // Null content is ignored and applyConfig is not run, so the current settings stay.
            if (contentString == null) {
                return;
            }
            DpiConfig.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean isInXmlField = false;
                    // Set when the event after a start tag was not its text: that event is
                    // handled next instead of being skipped.
                    boolean pending = false;
                    StringReader stringReader = null;
                    try {
                        XmlPullParser parser = Xml.newPullParser();
                        stringReader = new StringReader(contentString);
                        parser.setInput(stringReader);
                        // In XmlPullParser, event 1 is END_DOCUMENT, 2 is START_TAG and 3 is
                        // END_TAG. When pending is set, the loop reads the current event again
                        // instead of advancing.
                        for (int eventType = parser.getEventType(); eventType != 1; eventType = pending ? parser.getEventType() : parser.next()) {
                            pending = false;
                            switch (eventType) {
                                case 2:
                                    String tagName = parser.getName();
                                    NetworkUtils.logDebugWithTag(DpiConfig.TAG, "start read tag " + tagName + ":" + tagName);
                                    // The default section is always read. A region section is read
                                    // only when its first attribute, whatever its name, equals the
                                    // current country ISO code ignoring case.
                                    if (DpiConfig.DEFAULT_APP.equals(tagName)) {
                                        isInXmlField = true;
                                    } else if (DpiConfig.REGION_APP.equals(tagName) && parser.getAttributeCount() > 0) {
                                        String region = parser.getAttributeValue(0);
                                        if (region != null && NetworkUtils.getCurrentCountryIso().equalsIgnoreCase(region)) {
                                            isInXmlField = true;
                                        }
                                    }
                                    // While inside a section, every start tag (the section tag
                                    // too) stores the text right after it under its tag name. A later
                                    // section overwrites earlier keys. For example, default
                                    // OPLUS_DPI_EABLE 0 followed by a matching region value of 1
                                    // leaves 1.
                                    if (isInXmlField) {
                                        // Reads one event ahead to get the tag's text. When a
                                        // section tag is directly followed by a child start tag,
                                        // that start tag is not text, so it is reprocessed on the
                                        // next loop pass and its own text is then stored.
                                        if (parser.next() != XmlPullParser.TEXT) {
                                            pending = true;
                                            break;
                                        }
                                        String content = parser.getText();
                                        DpiConfig.this.configMap.put(tagName, content);
                                        NetworkUtils.logDebugWithTag(DpiConfig.TAG, "add tag " + tagName + ":" + content);
                                        break;
                                    } else {
                                        break;
                                    }
                                case 3:
                                    String tagName2 = parser.getName();
                                    // Closing either section tag ends collection. End tags of
                                    // other elements leave collection on, so nested tags stay in
                                    // the section.
                                    if (DpiConfig.DEFAULT_APP.equals(tagName2) && isInXmlField) {
                                        isInXmlField = false;
                                        NetworkUtils.logDebugWithTag(DpiConfig.TAG, "read default config done");
                                        break;
                                    } else if (DpiConfig.REGION_APP.equals(tagName2) && isInXmlField) {
                                        isInXmlField = false;
                                        NetworkUtils.logDebugWithTag(DpiConfig.TAG, "read region config done");
                                        break;
                                    } else {
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        stringReader.close();
                        // applyConfig runs after a full parse and also after parser or I/O errors,
                        // so keys read before the error still take effect. Any other throwable
                        // skips applyConfig and propagates.
                        DpiConfig.applyConfig(DpiConfig.this);
                    } catch (XmlPullParserException e) {
                        NetworkUtils.logErrorWithTag(DpiConfig.TAG, "Got XmlPullParserException." + e.getMessage());
                        if (stringReader != null) {
                            stringReader.close();
                        }
                        DpiConfig.applyConfig(DpiConfig.this);
                    } catch (IOException e2) {
                        NetworkUtils.logErrorWithTag(DpiConfig.TAG, "Got IOException." + e2.getMessage());
                        if (stringReader != null) {
                            stringReader.close();
                        }
                        DpiConfig.applyConfig(DpiConfig.this);
                    } catch (Throwable th) {
                        if (stringReader != null) {
                            stringReader.close();
                        }
                        throw th;
                    }
                }
            });
        }
    }

    /**
     * Called up to twice per applyConfig, and each listener sees the already updated dpiEnabled.
     */
    public final void notifyConfigChange() {
        synchronized (this.notifyListeners) {
            Iterator<IDpiConfigNotify> it = this.notifyListeners.iterator();
            while (it.hasNext()) {
                IDpiConfigNotify n = it.next();
                n.matchUidEnableChange(this.dpiEnabled);
                n.configChange();
            }
        }
    }

    /**
     * Derives settings from configMap. KEY_DPI_APPS is split on semicolons with empty pieces
     * dropped, so a;;b; gives {a, b}.
     */
    public static void applyConfig(DpiConfig config) {
        HashSet<String> set;
        try {
            HashSet<String> apps = new HashSet<>();
            String japps = config.configMap.get(KEY_DPI_APPS);
            if (!TextUtils.isEmpty(japps)) {
                for (String app : japps.split(";")) {
                    if (!TextUtils.isEmpty(app)) {
                        apps.add(app);
                    }
                }
            }
            set = apps;
        } catch (Exception e) {
            NetworkUtils.logErrorWithTag(TAG, "parseAppSet failed!");
            set = null;
        }
        boolean oldEnable = config.dpiEnabled;
        boolean enable = false;
        try {
            String param = config.configMap.get(KEY_DPI_EABLE);
            // Any nonzero integer enables, and 0 or a missing key disables. A non-numeric value
            // throws, is logged, and leaves enable false.
            if (!TextUtils.isEmpty(param) && Integer.parseInt(param) != 0) {
                enable = true;
            }
        } catch (Exception e2) {
            NetworkUtils.logErrorWithTag(TAG, "parseParaments failed!");
        }
        // dpiEnabled is set before either notification so listeners receive the new value. The app
        // set is replaced and announced, and a separate notification follows if the flag flipped.
        config.dpiEnabled = enable;
        if (set != config.dpiApps) {
            NetworkUtils.logDebugWithTag(TAG, "dpiSetApp update:" + set);
            config.dpiApps = set;
            config.notifyConfigChange();
        }
        if (config.dpiEnabled != oldEnable) {
            NetworkUtils.logDebugWithTag(TAG, "dpiConfig update from :" + oldEnable + " -> " + config.dpiEnabled);
            config.notifyConfigChange();
        }
    }
}
