/*
 * Stateless shared listener for loss of the Wi-Fi P2P channel; it only logs the disconnect and
 * takes no other action.
 */
package com.oplus.nas.data.virtualdata.comm;

import android.net.wifi.p2p.WifiP2pManager;

public final class P2pChannelListener implements WifiP2pManager.ChannelListener {
    public static final P2pChannelListener INSTANCE = new P2pChannelListener();

    @Override // android.net.wifi.p2p.WifiP2pManager.ChannelListener
    public final void onChannelDisconnected() {
        VirtualDataUtils.logDebug("P2pConnecter", "onChannelDisconnected");
    }
}
