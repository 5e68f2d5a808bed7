// Stands in for the platform's app-QoE (OLK) service: it keeps every registered listener by
// interface type, so a run or test can raise the service's callbacks on them.
package com.oplus.network;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OlkManager {
    private static OlkManager sInstance;

    /** Listeners by interface type, in order of registration. */
    public final Map<Integer, List<OlkListener>> listeners = new HashMap<>();

    public static synchronized OlkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OlkManager();
        }
        return sInstance;
    }

    public synchronized void registerInterfaceCallback(int type, OlkListener listener) {
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(listener);
    }

    public interface OlkListener {
        default void setApStateCallback(String packageName, boolean stuck) {
        }

        default void setApBandwithCallback(String packageName, int uplink, int downlink) {
        }

        default void setRealTimeEventCallback(String packageName, int event) {
        }

        default void setSocketPriorityCallback(String packageName, OlkStreamParam param) {
        }

        default void clearSocketPriorityCallback(String packageName, OlkStreamParam param) {
        }
    }
}
