/*
 * Stand-in for the phone maker's platform network-stack client (com.oplus.network.OplusNetworkStackManager).
 * It keeps the registered TCP score callbacks, so a test can fire them (pushScore).
 */
package com.oplus.network;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class OplusNetworkStackManager {
    private static OplusNetworkStackManager sInstance;
    public static final List<INetworkScoreCallback> tcpCallbacks = new ArrayList<>();

    public interface INetworkScoreCallback {
        void onNetworkQualityChange(int networkId, int errorCode, int score, boolean isBetter, int numDetected,
                int numAutoDetected);
    }

    public static synchronized OplusNetworkStackManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OplusNetworkStackManager();
        }
        return sInstance;
    }

    public static void registerTcpCallback(INetworkScoreCallback callback) {
        synchronized (tcpCallbacks) {
            tcpCallbacks.add(callback);
        }
    }

    /** Hands one TCP score reading to every registered callback. */
    public static void pushScore(int networkId, int errorCode, int score, boolean isBetter, int numDetected,
            int numAutoDetected) {
        List<INetworkScoreCallback> callbacks;
        synchronized (tcpCallbacks) {
            callbacks = new ArrayList<>(tcpCallbacks);
        }
        for (INetworkScoreCallback callback : callbacks) {
            callback.onNetworkQualityChange(networkId, errorCode, score, isBetter, numDetected, numAutoDetected);
        }
    }
}
