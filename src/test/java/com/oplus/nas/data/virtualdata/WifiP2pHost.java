package com.oplus.nas.data.virtualdata;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/** The host's Wi-Fi P2P service for the virtual data tests: no P2P group, and this device's P2P address. */
@Implements(WifiP2pManager.class)
public class WifiP2pHost extends ShadowWifiP2pManager {
    @Implementation
    protected void requestNetworkInfo(WifiP2pManager.Channel c, WifiP2pManager.NetworkInfoListener listener) {
        listener.onNetworkInfoAvailable(null);
    }

    @Implementation
    protected void requestDeviceInfo(WifiP2pManager.Channel c, WifiP2pManager.DeviceInfoListener listener) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = "02:00:00:00:aa:01";
        listener.onDeviceInfoAvailable(device);
    }
}
