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
                : new VirtualCommServiceState(0x02, center.isLinked() ? 0 : 1, center.getPeerModel());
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
}
