/*
 * Bridges the asynchronous Wi-Fi P2P network-info callback to a caller waiting on a shared
 * two-slot array: slot 0 records that the callback ran, and slot 1 records whether the network is
 * connected.
 */
package com.oplus.nas.data.virtualdata.comm;

import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

public final class NetworkInfoWaiter implements WifiP2pManager.NetworkInfoListener {
    public final boolean[] results;

    public NetworkInfoWaiter(boolean[] results) {
        this.results = results;
    }

    @Override // android.net.wifi.p2p.WifiP2pManager.NetworkInfoListener
    public final void onNetworkInfoAvailable(NetworkInfo info) {
        boolean[] results = this.results;
        synchronized (results) {
            results[0] = true;
            // A null info leaves slot 1 as the caller set it.
            if (info != null) {
                results[1] = info.getState() == NetworkInfo.State.CONNECTED;
            }
            results.notifyAll();
        }
    }
}
