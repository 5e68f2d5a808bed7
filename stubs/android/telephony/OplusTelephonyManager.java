/*
 * Stand-in for the phone maker's telephony extension (android.telephony.OplusTelephonyManager).
 * Each area adds only the members its code calls. The virtual-comm members follow the
 * comm-center stand-in: the role comes from the setting nas.dmtp.role (master|slave, none by
 * default) and the state from its loopback link to the peer copy.
 */
package android.telephony;

import android.content.Context;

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
        CommCenterService center = CommCenterService.fromSettings();
        return center == null ? null
                : new VirtualCommServiceState(0x01 | (center.p2pUp ? 0x02 : 0), center.isLinked() ? 0 : 1,
                        center.getPeerModel());
    }

    public void registerTelephonyCallbackExt(int type, Executor executor, TelephonyCallbackExt callback) {
        CommCenterService center = CommCenterService.fromSettings();
        if (center != null && callback instanceof TelephonyCallbackExt.VirtualCommServiceStateListener) {
            TelephonyCallbackExt.VirtualCommServiceStateListener listener =
                    (TelephonyCallbackExt.VirtualCommServiceStateListener) callback;
            center.linkListeners.add(() -> executor.execute(
                    () -> listener.onVirtualcommServiceStateChanged(getVirtualCommState())));
        }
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
}
