/*
 * Stand-in for the phone maker's platform link-quality service client (com.oplus.network.OlkManager).
 * It keeps the registered callbacks by interface id, so a test can fire them.
 */
package com.oplus.network;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class OlkManager {
    private static OlkManager sInstance;
    public final List<Object[]> callbacks = new ArrayList<>();

    public interface OlkListener {
        default void clearSocketPriorityCallback(String packageName, OlkStreamParam param) {}

        default void setApBandwithCallback(String packageName, int rxBw, int txBw) {}

        default void setApStateCallback(String packageName, boolean slow) {}

        default void setRealTimeEventCallback(String packageName, int event) {}

        default void setSocketPriorityCallback(String packageName, OlkStreamParam param) {}
    }

    public static synchronized OlkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OlkManager();
        }
        return sInstance;
    }

    public synchronized void registerInterfaceCallback(int id, OlkListener listener) {
        callbacks.add(new Object[] {id, listener});
    }

    /** The listeners registered under id. */
    public synchronized List<OlkListener> listeners(int id) {
        List<OlkListener> out = new ArrayList<>();
        for (Object[] c : callbacks) {
            if ((int) c[0] == id) {
                out.add((OlkListener) c[1]);
            }
        }
        return out;
    }
}
