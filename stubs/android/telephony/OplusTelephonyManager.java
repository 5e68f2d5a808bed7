/*
 * Stand-in for the phone maker's telephony extension (android.telephony.OplusTelephonyManager).
 * Each area adds only the members its code calls. The virtual-comm members follow the
 * comm-center stand-in: the role comes from the setting nas.dmtp.role (master|slave, none by
 * default) and the state from its loopback link to the peer copy.
 */
package android.telephony;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.oplus.virtualcomm.VirtualCommServiceState;

import java.util.concurrent.Executor;

import vendor.oplus.hardware.communicationcenter.CommCenterService;

public class OplusTelephonyManager {
    private static OplusTelephonyManager sInstance;

    public static synchronized OplusTelephonyManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OplusTelephonyManager();
        }
        return sInstance;
    }

    public boolean isVirtualCommSupport() {
        return getVirtualcommDeviceType() != 0;
    }

    /** 1 on the master copy (the phone with cellular), 2 on the slave copy, 0 without a role. */
    public int getVirtualcommDeviceType() {
        String role = System.getProperty(CommCenterService.ROLE_PROPERTY, "");
        return role.equals("master") ? 1 : role.equals("slave") ? 2 : 0;
    }

    public VirtualCommServiceState getVirtualCommState() {
        return stateOf(CommCenterService.fromSettings());
    }

    private static VirtualCommServiceState stateOf(CommCenterService center) {
        return center == null ? null
                : new VirtualCommServiceState(0x01 | (center.p2pUp ? 0x02 : 0), center.isLinked() ? 0 : 1,
                        center.getPeerModel());
    }

    public void registerTelephonyCallbackExt(int type, Executor executor, TelephonyCallbackExt callback) {
        CommCenterService center = CommCenterService.fromSettings();
        if (center != null && callback instanceof TelephonyCallbackExt.VirtualCommServiceStateListener) {
            TelephonyCallbackExt.VirtualCommServiceStateListener listener =
                    (TelephonyCallbackExt.VirtualCommServiceStateListener) callback;
            // The state is the registering center's, taken when its link changes: a later test or
            // run may have cleared the role by the time the executor runs.
            center.linkListeners.add(() -> {
                VirtualCommServiceState state = stateOf(center);
                executor.execute(() -> listener.onVirtualcommServiceStateChanged(state));
            });
        }
    }

    /** Network config values by key (e.g. CHECK_NETWORK_SERVER_03, DEFAULT_DNS_SERVER), set by a run or test. */
    public static final Map<String, String> networkConfig = new HashMap<>();
    /** The callbacks registered with the telephony service, shared by every instance as the service is. */
    public static final List<ITelephonyExtCallback> callbacks = new ArrayList<>();
    /** The arguments of each startGetNrBlerState call, in order. */
    public static final List<Boolean> nrBlerStateRequests = new ArrayList<>();
    public boolean connected;
    public boolean connectable = true;
    public int connectCount = 0;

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

    /** Connects to the telephony service; a test can make it refuse (connectable) and count the tries. */
    public boolean connect(boolean bind) {
        connectCount++;
        connected = connectable;
        return connectable;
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

    /**
     * The serving cell's id for a phone. The platform's name for this getter is not known: this
     * one is guessed. The value comes from the setting nas.cid (-1, unknown, by default).
     */
    public int getCellIdentityCid(int phoneId) {
        return Integer.getInteger("nas.cid", -1);
    }

    /**
     * Whether the virtual-comm link offers capability {@code cap} for device type {@code type};
     * the capabilities on are the "type:cap" pairs of the setting nas.virtualcomm.caps (none by
     * default).
     */
    public boolean hasVirtualCommCapability(int type, int cap) {
        return ("," + System.getProperty("nas.virtualcomm.caps", "") + ",").contains("," + type + ":" + cap + ",");
    }

    /** The subscription preferred for data: here the default data subscription. */
    public int getPreferSubId() {
        return SubscriptionManager.getDefaultDataSubscriptionId();
    }

    /** What the platform was asked (smart DDS switch, SIM profile refresh, P2P enable), in order. */
    public final java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The code enableWifiP2PByVirtualcomm answers (0 = done); a test or run sets another. */
    public volatile int p2pEnableCode = 0;

    public void updateSmartDdsSwitch(boolean on) {
        calls.add("updateSmartDdsSwitch " + on);
    }

    public void simProfileRefresh(int slotId, boolean refresh, int[] apps) {
        calls.add("simProfileRefresh " + slotId + "," + refresh);
    }

    /**
     * With code 0, raises or drops the P2P link (connect type bit 0x02) of the comm-center
     * stand-in, which tells both copies' state listeners of a change.
     */
    public int enableWifiP2PByVirtualcomm(boolean enable) {
        calls.add("enableWifiP2PByVirtualcomm " + enable);
        CommCenterService center = CommCenterService.fromSettings();
        if (p2pEnableCode == 0 && center != null && center.p2pUp != enable) {
            center.setP2p(enable);
        }
        return p2pEnableCode;
    }

    public interface ITelephonyExtCallback {
        void onTelephonyEventReport(int subId, int eventId, Bundle extras);

        void onbinderDied();
    }
}
