/*
 * Process-wide singleton holding a thermal rx/tx speed limit per netId and a listener per netId,
 * each map guarded by its own lock. Callers check hasThermalConfig or read limits with
 * getThermalSpeed, and drop listeners by netId.
 */
package com.oplus.nas.data.datalimit;

import android.util.Pair;

import com.oplus.nas.data.comm.NetworkUtils;

import java.util.HashMap;

public final class ThermalSpeedManager {

    private static final String TAG = "DataLimitThermal";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile ThermalSpeedManager INSTANCE = null;
    public interface ThermalLimitListener {
        public void onThermalLimitChanged();
    }
    public static final class ThermalSpeedConfig {
        public long rxLimit;
        public long txLimit;

    
        public ThermalSpeedConfig(long rx, long tx) {
            rxLimit = rx;
            txLimit = tx;
        }
    }
    public final HashMap<Integer, ThermalSpeedConfig> thermalConfigs =
            new HashMap<>();
    public final HashMap<Integer, ThermalLimitListener> thermalListeners =
            new HashMap<>();

    /**
     * The second null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static ThermalSpeedManager getInstance() {
        if (INSTANCE == null) {
            synchronized(ThermalSpeedManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ThermalSpeedManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Returns (rxLimit, txLimit) for netid, or (0, 0) when none is stored, so a caller that must
     * tell zero limits from no config uses hasThermalConfig.
     */
    public Pair<Long, Long> getThermalSpeed(int netid) {
        ThermalSpeedConfig config;
        synchronized(thermalConfigs) {
            if (!thermalConfigs.containsKey(netid)) {
                NetworkUtils.logDebugWithTag(TAG, "getThermalSpeed, netId " + netid + " config not found!");
                return new Pair<Long, Long>((long)0, (long)0);
            }
            config = thermalConfigs.get(netid);
        }

        return new Pair<Long, Long>(config.rxLimit, config.txLimit);
    }

    public boolean hasThermalConfig(int netid) {
        synchronized(thermalConfigs) {
            return thermalConfigs.containsKey(netid);
        }
    }

    /**
     * Removing a netid that has no listener does nothing.
     */
    public void removeThermalListener(int netid) {
        synchronized(thermalListeners) {
            thermalListeners.remove(netid);
        }
    }
}
