/*
 * Stand-in for the phone maker's telephony extension (android.telephony.OplusTelephonyManager).
 * Each area adds only the members its code calls.
 */
package android.telephony;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OplusTelephonyManager {
    private static OplusTelephonyManager sInstance;

    public static synchronized OplusTelephonyManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OplusTelephonyManager();
        }
        return sInstance;
    }

    /** Network config values by key (e.g. CHECK_NETWORK_SERVER_03, DEFAULT_DNS_SERVER), set by a run or test. */
    public static final Map<String, String> networkConfig = new HashMap<>();
    /** The callbacks registered with the telephony service, shared by every instance as the service is. */
    public static final List<ITelephonyExtCallback> callbacks = new ArrayList<>();
    /** The arguments of each startGetNrBlerState call, in order. */
    public static final List<Boolean> nrBlerStateRequests = new ArrayList<>();
    public boolean connected;

    public OplusTelephonyManager() {
    }

    public OplusTelephonyManager(Context context) {
    }

    /** The chip platform comes from the Java system property "nas.qcom.platform" (false by default). */
    public static boolean isQcomPlatform() {
        return Boolean.getBoolean("nas.qcom.platform");
    }

    public String getNetworkConfig(String key) {
        return networkConfig.get(key);
    }

    public void connect(boolean bind) {
        connected = true;
    }

    public void registerCallbackExternal(ITelephonyExtCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    /** Raises a telephony-extension event (e.g. 3017 game state, 3022 game latency) to the callbacks. */
    public void raiseEvent(int subId, int eventId, Bundle extras) {
        synchronized (callbacks) {
            for (ITelephonyExtCallback callback : callbacks) {
                callback.onTelephonyEventReport(subId, eventId, extras);
            }
        }
    }

    public void startGetNrBlerState(boolean start) {
        synchronized (nrBlerStateRequests) {
            nrBlerStateRequests.add(start);
        }
    }

    /** The telephony service dies: each registered callback hears onbinderDied and is dropped. */
    public static void binderDied() {
        List<ITelephonyExtCallback> dead;
        synchronized (callbacks) {
            dead = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (ITelephonyExtCallback callback : dead) {
            callback.onbinderDied();
        }
    }

    public interface ITelephonyExtCallback {
        void onTelephonyEventReport(int subId, int eventId, Bundle extras);

        void onbinderDied();
    }
}
