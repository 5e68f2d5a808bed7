/*
 * Holds the virtual-data configuration: key/value settings parsed from a ROM-update XML, and the
 * on/off state of the global VCOMM_SHARE_NETWORK data-sharing switch. The constructor loads the
 * XML through the inherited helper and registers a receiver that triggers reloads. It then forces
 * the switch on when the switch has never been set, watches it for changes and caches its value.
 * Reload requests and switch observations run on a Handler for the looper given at construction.
 * When an observed switch value differs from the cached one, the cache is updated and every
 * registered DataSharedListener is called with the new value.
 */
package com.oplus.nas.data.virtualdata.comm;

import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Xml;

import com.oplus.nas.comm.rus.NasRomUpdateHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import stats.StatsReporter;

public final class VirtualDataConfig extends NasRomUpdateHelper {
    public static VirtualDataConfig sInstance;
    public Context mContext;
    /**
     * Maps tag name to text and is filled by ConfigUpdateInfo; a later parse of the same tag
     * overwrites its entry, but entries are never removed.
     */
    public HashMap<String, String> mConfigMap = new HashMap();
    /**
     * Cached switch state, compared against fresh reads so that listeners hear only real changes.
     */
    public boolean mDataSharedEnableConfig = false;
    public final HashSet<DataSharedListener> mListeners = new HashSet();
    /**
     * Handler on the constructor's looper; the ROM-update receiver, its posted reloads and the
     * switch observer all run here.
     */
    public Handler mThreadHandler;
    public boolean mIsV6Support = true;

    /**
     * Receives the new switch value after DataSharedSwitchObserver sees it differ from the cached
     * one.
     */
    public interface DataSharedListener {
        void onDataSharedChanged(boolean z);
    }

    /**
     * Parser installed in the inherited helper as both primary and secondary info; it fills the
     * enclosing config's map.
     */
    public final class ConfigUpdateInfo extends NasRomUpdateHelper.UpdateInfo {
        public ConfigUpdateInfo() {
            super();
        }

        // Collects the tags nested in <defualtconfig> into mConfigMap.
        @Override
        public final void parseContentFromXML(String content) {
            VirtualDataUtils.logDebug("VirtualDataConfig", "parseContentFromXML");
            StringReader stringReader = null;
            if (content == null) {
                VirtualDataUtils.logDebug("VirtualDataConfig", "content is null");
                return;
            }
            // True between the start and the end of defualtconfig; only tags seen in that span are
            // stored, defualtconfig itself included.
            boolean defaultSet = false;
            try {
                XmlPullParser parser = Xml.newPullParser();
                stringReader = new StringReader(content);
                parser.setInput(stringReader);
                int eventType = parser.getEventType();
                while (true) {
                    // Event codes follow XmlPullParser: 1 is END_DOCUMENT, 2 is START_TAG and 3 is
                    // END_TAG; text events match no case and are passed over.
                    if (eventType == 1) {
                        break;
                    }
                    String tagName;
                    switch (eventType) {
                        case 2:
                            tagName = parser.getName();
                            if ("defualtconfig".equals(tagName)) {
                                VirtualDataUtils.logDebug("VirtualDataConfig", "start read default config");
                                defaultSet = true;
                            }
                            if (defaultSet) {
                                // Stepping one event forward reads the element's text, so <a>5</a>
                                // stores a=5. The event stepped over here never reaches the
                                // switch, so for an element without text its end tag is consumed
                                // at this point.
                                parser.next();
                                String value = parser.getText();
                                VirtualDataConfig.this.mConfigMap.put(tagName, value);
                                VirtualDataUtils.logDebug("VirtualDataConfig", tagName + ":" + value);
                                break;
                            }
                            break;
                        case 3:
                            tagName = parser.getName();
                            VirtualDataUtils.logDebug("VirtualDataConfig", tagName + "_END");
                            if ("defualtconfig".equals(tagName) && defaultSet) {
                                VirtualDataUtils.logDebug("VirtualDataConfig", "  read default config done");
                                defaultSet = false;
                                break;
                            }
                    }
                    eventType = parser.next();
                }
                VirtualDataUtils.logDebug("VirtualDataConfig", " close file");
                stringReader.close();
            } catch (XmlPullParserException xppe) {
                VirtualDataUtils.logError("VirtualDataConfig", "Got XmlPullParserException." + xppe.getMessage());
                if (stringReader != null) {
                    VirtualDataUtils.logDebug("VirtualDataConfig", " close file");
                    stringReader.close();
                }
            } catch (IOException ie) {
                VirtualDataUtils.logError("VirtualDataConfig", "Got IOException." + ie.getMessage());
                if (stringReader != null) {
                    VirtualDataUtils.logDebug("VirtualDataConfig", " close file");
                    stringReader.close();
                }
            } catch (Throwable th) {
                if (stringReader != null) {
                    VirtualDataUtils.logDebug("VirtualDataConfig", " close file");
                    stringReader.close();
                }
                throw th;
            }
            VirtualDataUtils.logDebug("VirtualDataConfig", "xml file parse end!");
        }
    }

    class DataSharedSwitchObserver extends ContentObserver {
        DataSharedSwitchObserver(Handler handler) {
            super(handler);
        }

        @Override
        public final void onChange(boolean selfChange) {
            // Re-reads the switch instead of relying on the notification itself; a missing setting
            // reads as enabled.
            boolean enable = VirtualDataConfig.this.isDataSharedEnabled();
            VirtualDataUtils.logDebug("VirtualDataConfig", "DATA_SHARED_SWITCH enable changed " + enable);
            if (enable != VirtualDataConfig.this.mDataSharedEnableConfig) {
                VirtualDataConfig.this.mDataSharedEnableConfig = enable;
                synchronized (VirtualDataConfig.this.mListeners) {
                    for (DataSharedListener listener : VirtualDataConfig.this.mListeners) {
                        listener.onDataSharedChanged(enable);
                    }
                }
            }
        }
    }

    public VirtualDataConfig(Context context, Looper looper) {
        super(context, "virtualdata_config", "virtualdata_config.xml");
        this.mContext = context;
        this.mThreadHandler = new Handler(looper);
        // Both update infos are set before loadLocalOrAsset is called.
        this.primaryInfo = new ConfigUpdateInfo();
        this.secondaryInfo = new ConfigUpdateInfo();
        try {
            loadLocalOrAsset();
        } catch (Exception ex) {
            VirtualDataUtils.logException("VirtualDataConfig", "init config failed!", ex);
        }
        IntentFilter romUpdateFilter = new IntentFilter();
        romUpdateFilter.addAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
        // Only senders holding the permission reach the receiver, and its onReceive runs on
        // mThreadHandler.
        this.mContext.registerReceiver(new RomUpdateReceiver(this), romUpdateFilter, "oplus.permission.OPLUS_COMPONENT_SAFE", this.mThreadHandler);
        try {
            // getInt without a default throws when the setting is absent, which is the first-run
            // case handled below.
            VirtualDataUtils.logDebug("VirtualDataConfig", "checkDefaultEnable return " + Settings.Global.getInt(this.mContext.getContentResolver(), "VCOMM_SHARE_NETWORK"));
        } catch (Exception setEx) {
            // Any exception from the read, not only an absent setting, leads here and turns the
            // switch on.
            VirtualDataUtils.logDebug("VirtualDataConfig", "no default value, so set default true");
            enableDataShared();
        }
        StatsReporter.initialize(this.mContext);
        // The observer watches only this exact URI, with no descendants, and delivers onChange on
        // mThreadHandler.
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("VCOMM_SHARE_NETWORK"), false, new DataSharedSwitchObserver(this.mThreadHandler));
        this.mDataSharedEnableConfig = isDataSharedEnabled();
        VirtualDataUtils.logDebug("VirtualDataConfig", "VirtualDataConfig init over mDataSharedEnableConfig:" + this.mDataSharedEnableConfig + ",mIsV6Support:" + this.mIsV6Support);
    }

    /**
     * Returns sInstance as currently held, read under the class lock; this method creates nothing,
     * so it yields null while sInstance is unset.
     */
    public static VirtualDataConfig getInstance() {
        VirtualDataConfig virtualDataConfig;
        synchronized (VirtualDataConfig.class) {
            virtualDataConfig = sInstance;
        }
        return virtualDataConfig;
    }

    /**
     * Only a stored 1 counts as enabled; 0 or any other number means disabled, and an absent
     * setting counts as enabled.
     */
    public final boolean isDataSharedEnabled() {
        try {
            int value = Settings.Global.getInt(this.mContext.getContentResolver(), "VCOMM_SHARE_NETWORK");
            VirtualDataUtils.logDebug("VirtualDataConfig", "getDataSharedEnabled " + value);
            if (value == 1) {
                return true;
            }
            return false;
        } catch (Settings.SettingNotFoundException setEx) {
            VirtualDataUtils.logDebug("VirtualDataConfig", "no DATA_SHARED_SWITCH set! return default value: true");
            return true;
        }
    }

    /**
     * Listeners are called from DataSharedSwitchObserver on mThreadHandler while this set is
     * locked.
     */
    public final void addListener(DataSharedListener listener) {
        synchronized (this.mListeners) {
            this.mListeners.add(listener);
        }
    }

    /**
     * Writes 1 to VCOMM_SHARE_NETWORK and sends a stats event with switch_state 1 only if the
     * write reports success. It returns the write result, or false on any exception.
     */
    public final boolean enableDataShared() {
        try {
            boolean enableFlag;
            VirtualDataUtils.logDebug("VirtualDataConfig", "setDataSharedEnabled true");
            enableFlag = Settings.Global.putInt(this.mContext.getContentResolver(), "VCOMM_SHARE_NETWORK", 1);
            if (enableFlag) {
                HashMap<String, String> switchExtra = new HashMap();
                switchExtra.put("switch_state", String.valueOf(1));
                StatsReporter.report(this.mContext, "2010207", String.valueOf(2010207004), switchExtra);
            } else {
                VirtualDataUtils.logError("VirtualDataConfig", "setDataSharedEnabled true return false");
            }
            return enableFlag;
        } catch (Exception ex) {
            VirtualDataUtils.logError("VirtualDataConfig", "setDataSharedEnabled failed!");
            return false;
        }
    }

    /**
     * Sets the system property to 1 and returns true; any exception from the set call is logged
     * and yields false.
     */
    public final boolean enableRadioModemShareFlag() {
        try {
            SystemProperties.set("sys.radio.data.modem_share_flag", "1");
            VirtualDataUtils.logDebug("VirtualDataConfig", "setRadioModemShareFlag true over!");
            return true;
        } catch (Exception ex) {
            VirtualDataUtils.logException("VirtualDataConfig", "setRadioModemShareFlag failed! ", ex);
            return false;
        }
    }
}
