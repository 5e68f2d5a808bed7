/*
 * Holds the game statistics settings read from two system settings and pushes changes to
 * registered listeners. One observer parses a six-field comma-separated config string into
 * ConfigData and, when the result differs from the current value, notifies only the listener sets
 * whose field changed. Another observer tracks a trace on/off flag. Both run on a Handler for the
 * looper given to the single shared instance, and each listener set is locked while it is read or
 * written. getInstance builds that instance on the first call, so the context and looper of that
 * call are the ones used from then on.
 */
package com.oplus.nas.data.game;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.oplus.nas.data.comm.NetworkUtils;

import java.util.HashSet;

import util.EffectUtils;

public final class GameStatsConfig {
    /**
     * Cached so the trace observer notifies only on a real transition, not on every write of the
     * same value.
     */
    public boolean traceEnable = false;
    public Context context;

    public static GameStatsConfig instance;

    public static final class ConfigData {
        public int delayMonitorStats = -1;
        public int mode = -1;

        public long serverInfoCollectIntvl = -1;
        public long modemInfoCollectIntvl = -1;

        public int ulDelayAlert = -1;
        public int dlDelayAlert = -1;

        public ConfigData() {
        }

        public ConfigData(int delayMonitorStats, int mode, long serverInfoCollectIntvl, long modemInfoCollectIntvl,
                          int ulDelayAlert,
                          int dlDelayAlert) {
            this.delayMonitorStats = delayMonitorStats;
            this.mode = mode;
            this.serverInfoCollectIntvl = serverInfoCollectIntvl;
            this.modemInfoCollectIntvl = modemInfoCollectIntvl;
            this.ulDelayAlert = ulDelayAlert;
            this.dlDelayAlert = dlDelayAlert;
        }

        @Override
        public int hashCode() {
            // The hash uses only mode; this stays consistent with equals, because configs that are
            // equal always share mode.
            return java.util.Objects.hash(mode);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof ConfigData)) {
                return false;
            }

            final ConfigData other = (ConfigData) obj;
            return delayMonitorStats == other.delayMonitorStats && mode == other.mode &&
                    serverInfoCollectIntvl == other.serverInfoCollectIntvl &&
                    modemInfoCollectIntvl == other.modemInfoCollectIntvl &&
                    ulDelayAlert == other.ulDelayAlert && dlDelayAlert == other.dlDelayAlert;
        }

        @Override
        public String toString() {
            return EffectUtils.newBuilderWith("ConfigData{delayMonitorStats=").append(delayMonitorStats)
                    .append(", mode=").append(mode)
                    .append(", serverInfoCollectIntvl=").append(serverInfoCollectIntvl)
                    .append(", modemInfoCollectIntvl=").append(modemInfoCollectIntvl)
                    .append(", ULDelayAlert=").append(ulDelayAlert)
                    .append(", DLDelayAlert=").append(dlDelayAlert).append('}').toString();
        }
    }

    /**
     * Replaced as a whole on each accepted change. The observer compares it with the new value
     * field by field to decide which listeners to notify.
     */
    public ConfigData configData;

    /**
     * HashSets, so registering the same listener twice keeps one entry; notification order is not
     * defined.
     */
    public final HashSet<TraceEnableListener> traceEnableListeners = new HashSet<>();
    public final HashSet<DelayMonitorListener> delayMonitorListeners = new HashSet<>();
    public final HashSet<ModeListener> modeListeners = new HashSet<>();
    public final HashSet<ServerIntervalListener> serverIntervalListeners = new HashSet<>();
    public final HashSet<ModemIntervalListener> modemIntervalListeners = new HashSet<>();
    public final HashSet<UlDelayAlertListener> ulDelayAlertListeners = new HashSet<>();
    public final HashSet<DlDelayAlertListener> dlDelayAlertListeners = new HashSet<>();

    public Handler handler;

    public GameStatsConfig(Context context, Looper looper) {
        this.context = context;
        NetworkUtils.logDebugWithTag("GameStatsConfig", "GameStatsConfig start");
        // The trace setting is forced to 0 before the observer is registered, so every new config
        // starts with tracing off, and the read at the end of the constructor sees 0 unless
        // another writer changes it in between.
        Settings.System.putInt(this.context.getContentResolver(), "oplus.radio.game.stats.trace", 0);

        handler = new Handler(looper);

        // Runs on handler's thread. Any invalid or unparsable string leaves newConfigData null, so
        // the current config and all listeners stay as they are.
        ContentObserver contentObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                String config = Settings.System.getString(GameStatsConfig.this.context.getContentResolver(),
                        "oplus.radio.game.stats.config");

                int delayMonitorStats = -1;
                int mode = -1;

                long serverInfoCollectIntvl = -1;
                long modemInfoCollectIntvl = -1;

                int ulDelayAlert = -1;
                int dlDelayAlert = -1;

                NetworkUtils.logDebugWithTag(
                        "GameStatsConfig", "KEY_GAME_WZRY_CONFIG onchange!" + selfChange + "," + config);

                // Expected format: delayMonitorStats,mode,serverIntvl,modemIntvl,ulAlert,dlAlert
                ConfigData newConfigData = null;
                try {
                    if (config != null) {
                        String[] configArray = config.split(",");
                        // Fewer than six fields are rejected; fields after the sixth are ignored.
                        if (configArray.length < 6) {
                            NetworkUtils.logErrorWithTag("GameStatsConfig", "config parse failed!");
                        } else {
                            delayMonitorStats = Integer.parseInt(configArray[0]);
                            // Validation is staged: the mode is parsed only if delayMonitorStats
                            // is 0 or 1, and the four numeric fields only if mode is 1, 2 or 3.
                            if (delayMonitorStats != 1 && delayMonitorStats != 0) {
                                NetworkUtils.logErrorWithTag("GameStatsConfig", "delayMonitorStats valid check failed!");
                            } else {
                                mode = Integer.parseInt(configArray[1]);
                                if (mode != 1 && mode != 2 && mode != 3) {
                                    NetworkUtils.logErrorWithTag("GameStatsConfig", "mode valid check failed!");
                                } else {
                                    // Read with Integer.parseInt, so interval values outside the
                                    // int range throw and are caught below, rejecting the whole
                                    // string.
                                    serverInfoCollectIntvl = Integer.parseInt(configArray[2]);
                                    modemInfoCollectIntvl = Integer.parseInt(configArray[3]);
                                    ulDelayAlert = Integer.parseInt(configArray[4]);
                                    dlDelayAlert = Integer.parseInt(configArray[5]);
                                    NetworkUtils.logDebugWithTag("GameStatsConfig",
                                            "delayMonitorStats = " + delayMonitorStats + ", mode = " + mode +
                                                    ", serverInfoCollectIntvl = " + serverInfoCollectIntvl +
                                                    ", modemInfoCollectIntvl = " + modemInfoCollectIntvl +
                                                    ", ULDelayAlert = " + ulDelayAlert + ", DLDelayAlert = " + dlDelayAlert);
                                    newConfigData = new ConfigData(
                                            delayMonitorStats, mode, serverInfoCollectIntvl, modemInfoCollectIntvl,
                                            ulDelayAlert,
                                            dlDelayAlert);
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // Notify only the listeners whose value actually changed
                if (newConfigData != null && !configData.equals(newConfigData)) {
                    // The old value is kept so that each field can be compared after the field is
                    // swapped. Listeners see configData already holding the new value.
                    ConfigData oldConfig = configData;
                    configData = newConfigData;
                    if (oldConfig.delayMonitorStats != newConfigData.delayMonitorStats) {
                        synchronized (delayMonitorListeners) {
                            // Listeners run while the set's lock is held, on the handler thread.
                            for (DelayMonitorListener listener : delayMonitorListeners) {
                                listener.onDelayMonitorChanged(newConfigData.delayMonitorStats);
                            }
                        }
                    }
                    if (oldConfig.mode != newConfigData.mode) {
                        synchronized (modeListeners) {
                            for (ModeListener listener : modeListeners) {
                                listener.onModeChanged(newConfigData.mode);
                            }
                        }
                    }
                    if (oldConfig.serverInfoCollectIntvl != newConfigData.serverInfoCollectIntvl) {
                        synchronized (serverIntervalListeners) {
                            for (ServerIntervalListener listener : serverIntervalListeners) {
                                listener.onServerIntervalChanged(newConfigData.serverInfoCollectIntvl);
                            }
                        }
                    }
                    if (oldConfig.modemInfoCollectIntvl != newConfigData.modemInfoCollectIntvl) {
                        synchronized (modemIntervalListeners) {
                            for (ModemIntervalListener listener : modemIntervalListeners) {
                                listener.onModemIntervalChanged(newConfigData.modemInfoCollectIntvl);
                            }
                        }
                    }
                    if (oldConfig.ulDelayAlert != newConfigData.ulDelayAlert) {
                        synchronized (ulDelayAlertListeners) {
                            for (UlDelayAlertListener listener : ulDelayAlertListeners) {
                                listener.onUlDelayAlertChanged(newConfigData.ulDelayAlert);
                            }
                        }
                    }
                    if (oldConfig.dlDelayAlert != newConfigData.dlDelayAlert) {
                        synchronized (dlDelayAlertListeners) {
                            for (DlDelayAlertListener listener : dlDelayAlertListeners) {
                                listener.onDlDelayAlertChanged(newConfigData.dlDelayAlert);
                            }
                        }
                    }
                }
            }
        };

        // Observed with descendants included, on handler.
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(
                        "oplus.radio.game.stats.config"), true, contentObserver
        );

        ContentObserver traceEnableOb = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                // Only the exact value 1 enables tracing; 0, any other number or a missing setting
                // means off.
                boolean enable = Settings.System.getInt(
                        GameStatsConfig.this.context.getContentResolver(), "oplus.radio.game.stats.trace", 0) == 1;
                NetworkUtils.logDebugWithTag("GameStatsConfig", "KEY_GAME_OUTPUT_PERFETTO change " + enable);
                if (enable != traceEnable) {
                    traceEnable = enable;
                    synchronized (traceEnableListeners) {
                        for (TraceEnableListener listener : traceEnableListeners) {
                            listener.onTraceEnableChanged(enable);
                        }
                    }
                }
            }
        };

        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(
                        "oplus.radio.game.stats.trace"), true, traceEnableOb
        );

        // Every field starts at -1. A valid string needs delayMonitorStats 0 or 1 and mode 1 to 3,
        // so the first accepted config always notifies at least those two listener sets. For
        // example, "1,2,1000,500,80,90" notifies all six.
        this.configData = new ConfigData();

        traceEnable = Settings.System.getInt(this.context.getContentResolver(), "oplus.radio.game.stats.trace", 0) == 1;
        NetworkUtils.logDebugWithTag("GameStatsConfig",
                EffectUtils.newBuilderWith("GameStatsConfig end, mTraceEnable = ").append(traceEnable)
                        .append(", mConfigData = ").append(configData).toString());
    }

    /**
     * Creation is locked on the class, so concurrent first calls build only one instance; the
     * arguments of later calls are ignored.
     */
    public static GameStatsConfig getInstance(Context context, Looper looper) {
        synchronized (GameStatsConfig.class) {
            if (instance == null) {
                instance = new GameStatsConfig(context, looper);
            }
            return instance;
        }
    }

    /**
     * The three listeners given as lambdas have one abstract method; the others default to no-ops,
     * so an implementer overrides only the callback it needs.
     */
    public interface TraceEnableListener {
        void onTraceEnableChanged(boolean enable);
    }

    public interface DelayMonitorListener {
        void onDelayMonitorChanged(int delayMonitorStats);
    }

    public interface ModeListener {
        default void onModeChanged(int mode) {
        }
    }

    public interface ServerIntervalListener {
        default void onServerIntervalChanged(long serverInfoCollectIntvl) {
        }
    }

    public interface ModemIntervalListener {
        void onModemIntervalChanged(long modemInfoCollectIntvl);
    }

    public interface UlDelayAlertListener {
        default void onUlDelayAlertChanged(int alert) {
        }
    }

    public interface DlDelayAlertListener {
        default void onDlDelayAlertChanged(int alert) {
        }
    }

    /**
     * Takes the same lock the observer holds while notifying, so a listener is never added in the
     * middle of an iteration.
     */
    public void addUlDelayAlertListener(UlDelayAlertListener listener) {
        synchronized (ulDelayAlertListeners) {
            this.ulDelayAlertListeners.add(listener);
        }
    }

    public void addDlDelayAlertListener(DlDelayAlertListener listener) {
        synchronized (dlDelayAlertListeners) {
            this.dlDelayAlertListeners.add(listener);
        }
    }
}
