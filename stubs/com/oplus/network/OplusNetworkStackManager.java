/*
 * Stand-in for the phone maker's network stack manager (com.oplus.network.OplusNetworkStackManager):
 * it keeps the TCP score callbacks it is given, and pushScore hands them a reading.
 */
package com.oplus.network;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class OplusNetworkStackManager {
    private static OplusNetworkStackManager sInstance;

    public final List<INetworkScoreCallback> tcpCallbacks = new ArrayList<>();

    public interface INetworkScoreCallback {
        void onNetworkQualityChange(int netId, int transport, int quality, boolean valid, int bandwidth, int delay);
    }

    public static synchronized OplusNetworkStackManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OplusNetworkStackManager();
        }
        return sInstance;
    }

    public void registerTcpCallback(INetworkScoreCallback callback) {
        tcpCallbacks.add(callback);
    }

    /** Pushes one network quality reading to every TCP score callback. */
    public void pushScore(int netId, int transport, int quality, boolean valid, int bandwidth, int delay) {
        for (INetworkScoreCallback callback : new ArrayList<>(tcpCallbacks)) {
            callback.onNetworkQualityChange(netId, transport, quality, valid, bandwidth, delay);
        }
    }
}
