/*
 * Tracks three Wi-Fi conditions and tells registered listeners only when one of them flips:
 * whether the soft AP is on, whether the Wi-Fi radio is enabled, and whether a Wi-Fi network with
 * internet capability is available. A single shared instance comes from getInstance. It must be
 * given a Context and a Looper through init before any query, because the system managers stay
 * null until then. Each condition is cached in a boolean field, and its platform callback compares
 * each new reading against that field, so repeated reports of the same state never reach
 * listeners.
 */
package com.oplus.nas.data.virtualdata.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SoftApCapability;
import android.net.wifi.SoftApInfo;
import android.net.wifi.WifiClient;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.oplus.nas.data.acc.executor.PostingExecutor;

import java.util.HashSet;
import java.util.List;

public final class WifiStatusUtils {
    /**
     * Created lazily under the class lock in getInstance; every caller shares this one object and
     * its cached flags.
     */
    public static WifiStatusUtils instance;
    public Handler handler;
    public WifiManager wifiManager;
    public ConnectivityManager connectivityManager;
    public boolean apEnabled = false;
    public boolean wifiEnabled = false;
    /**
     * Only networkCallback sets this. init takes no initial reading for it, so it stays false
     * until the first onAvailable arrives.
     */
    public boolean networkAvailable = false;
    /**
     * Guarded by its own monitor in addListener and in each notifier loop, so adding a listener
     * while a callback iterates cannot corrupt the set. A listener added twice is stored once.
     */
    public final HashSet<WifiStatusListener> listeners = new HashSet<>();

    public static WifiStatusUtils getInstance() {
        synchronized (WifiStatusUtils.class) {
            if (instance == null) {
                instance = new WifiStatusUtils();
            }
            return instance;
        }
    }

    /**
     * Must run once before any other member is used. For each condition it registers the platform
     * callback first and then reads the current value, which gives the cached flag a starting
     * point for the callback's change test. Broadcasts and network callbacks are delivered through
     * a handler on the given looper.
     */
    public void init(Context context, Looper looper) {
        handler = new Handler(looper);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        wifiManager.registerSoftApCallback(new PostingExecutor(this, 2), softApCallback);
        apEnabled = isWifiApEnabled();

        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiStateReceiver, filter, null, handler);
        wifiEnabled = isWifiEnabled();

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        // Matches only Wi-Fi transports that declare internet capability, so a Wi-Fi link without
        // that capability never sets networkAvailable.
        connectivityManager.registerNetworkCallback(request, networkCallback, handler);
    }

    public final WifiManager.SoftApCallback softApCallback = new WifiManager.SoftApCallback() {
        @Override
        public void onStateChanged(int state, int failureReason) {
            VirtualDataUtils.logDebug("WifiStatusUtils", "onStateChanged " + state + ", " + failureReason);
            // Re-reads the AP state from WifiManager instead of interpreting state, so listeners
            // get a plain on/off. Intermediate states that leave isWifiApEnabled unchanged produce
            // no notification.
            boolean enabled = isWifiApEnabled();
            if (enabled != apEnabled) {
                apEnabled = enabled;
                synchronized (listeners) {
                    for (WifiStatusListener listener : listeners) {
                        listener.onSoftApChanged(enabled);
                    }
                }
            }
        }

        @Override
        public void onConnectedClientsChanged(SoftApInfo info, List<WifiClient> clients) {
            VirtualDataUtils.logDebug("WifiStatusUtils", "onConnectedClientsChanged " + info + ", " + clients.size());
        }

        @Override
        public void onInfoChanged(List<SoftApInfo> softApInfoList) {
            VirtualDataUtils.logDebug("WifiStatusUtils", "onInfoChanged " + softApInfoList.size());
        }

        @Override
        public void onCapabilityChanged(SoftApCapability softApCapability) {
            VirtualDataUtils.logDebug("WifiStatusUtils", "onCapabilityChanged " + softApCapability);
        }
    };

    public final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                return;
            }
            // A missing extra defaults to disabled, so such an intent counts as Wi-Fi off. Only
            // WIFI_STATE_ENABLED counts as on, so the enabling and disabling states also read as
            // off.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
            VirtualDataUtils.logDebug("WifiStatusUtils", "wifiState " + wifiState);
            boolean enabled = (wifiState == WifiManager.WIFI_STATE_ENABLED);
            if (enabled != wifiEnabled) {
                wifiEnabled = enabled;
                synchronized (listeners) {
                    for (WifiStatusListener listener : listeners) {
                        listener.onWifiStateChanged(enabled);
                    }
                }
            }
        }
    };

    public boolean isWifiEnabled() {
        int wifiState = wifiManager.getWifiState();
        VirtualDataUtils.logDebug("WifiStatusUtils", "getWifiState " + wifiState);
        return wifiState == WifiManager.WIFI_STATE_ENABLED;
    }

    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            VirtualDataUtils.logDebug("WifiStatusUtils", "onAvailable " + network);
            // This callback fires once per matching network. The flag makes a second available
            // network report nothing, so listeners see only the false-to-true edge.
            if (!networkAvailable) {
                networkAvailable = true;
                synchronized (listeners) {
                    for (WifiStatusListener listener : listeners) {
                        listener.onNetworkChanged(true);
                    }
                }
            }
        }

        @Override
        public void onLost(Network network) {
            VirtualDataUtils.logDebug("WifiStatusUtils", "onLost " + network);
            // The first lost matching network clears the flag while it is set, and listeners are
            // told false once.
            if (networkAvailable) {
                networkAvailable = false;
                synchronized (listeners) {
                    for (WifiStatusListener listener : listeners) {
                        listener.onNetworkChanged(false);
                    }
                }
            }
        }
    };

    public void addListener(WifiStatusListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * This method and stopSoftAp both dereference wifiManager, so init must have run before either
     * is called.
     */
    public boolean isWifiApEnabled() {
        return wifiManager.isWifiApEnabled();
    }

    public boolean stopSoftAp() {
        return wifiManager.stopSoftAp();
    }

    public interface WifiStatusListener {

        void onWifiStateChanged(boolean enabled);

        void onNetworkChanged(boolean available);

        void onSoftApChanged(boolean started);
    }
}
