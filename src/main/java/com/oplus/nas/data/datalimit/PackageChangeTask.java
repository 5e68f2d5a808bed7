/*
 * Runnable that applies one package broadcast to a SpeedMonitor's blockedUids and unlistedUids.
 * The only constructor fixes type at 1, and run handles it in its default branch. That branch maps
 * the action string to a case. It adds the uid for an added package, drops it from both sets for a
 * removed one, and changes nothing for a replaced one. Any other action is only logged.
 */
package com.oplus.nas.data.datalimit;

import android.net.Network;

import com.oplus.nas.data.comm.NetworkUtils;

import java.util.HashSet;
import java.util.Objects;

/**
 * Applies a package broadcast to SpeedMonitor's uid sets (type 1). For type 1, stringValue is the
 * action and extra is the package name.
 */
public final class PackageChangeTask implements Runnable {
    /**
     * Always 1 from the constructor; run has only a default branch.
     */
    public final int type;
    public final Object owner;
    public final int intValue;
    public final String stringValue;
    public final Object extra;

    public PackageChangeTask(SpeedMonitor monitor, String action, String packageName, int uid) {
        this.type = 1;
        this.owner = monitor;
        this.stringValue = action;
        this.extra = packageName;
        this.intValue = uid;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            default:
                String action = this.stringValue;
                String packageName = (String) this.extra;
                int uid = this.intValue;
                SpeedMonitor speedMonitor = (SpeedMonitor) this.owner;
                Objects.requireNonNull(speedMonitor);
                // A null action throws NullPointerException here, before either set is touched.
                Objects.requireNonNull(action);
                // 0: replaced, 1: removed, 2: added
                char c = 65535;
                // The hash check only chooses which equals test to try, and equals confirms the
                // match. A string with a colliding hash therefore still ends at c = 65535 and the
                // unexpected-action log.
                int hashCode = action.hashCode();
                if (hashCode != -810471698) {
                    if (hashCode != 525384130) {
                        if (hashCode == 1544582882 && action.equals("android.intent.action.PACKAGE_ADDED")) {
                            c = 2;
                        }
                    } else if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
                        c = 1;
                    }
                } else if (action.equals("android.intent.action.PACKAGE_REPLACED")) {
                    c = 0;
                }
                if (c != 0) {
                    if (c != 1) {
                        if (c != 2) {
                            NetworkUtils.logDebugWithTag("DataLimitSpeed", "onPackageChange unexpected action: " + action);
                            return;
                        }
                        // The speed white list is checked first, so a package that is in both
                        // lists goes only to blockedUids.
                        if (speedMonitor.config.getSpeedWhiteApps().contains(packageName)) {
                            speedMonitor.blockedUids.add(uid);
                            NetworkUtils.logDebugWithTag("DataLimitSpeed", "package added to SocketWhiteStripUids: " + packageName + "," + uid);
                            return;
                        }
                        HashSet<String> dpiSpeedApps = speedMonitor.config.dpiSpeedApps;
                        // A null dpiSpeedApps is treated as empty, so the added package is
                        // ignored.
                        if (dpiSpeedApps == null) {
                            dpiSpeedApps = new HashSet<>();
                        }
                        if (dpiSpeedApps.contains(packageName)) {
                            speedMonitor.unlistedUids.add(uid);
                            NetworkUtils.logDebugWithTag("DataLimitSpeed", "package added to DpitripUids: " + packageName + "," + uid);
                            return;
                        }
                        return;
                    }
                    // A removed package's uid is dropped from both sets, whichever list it was
                    // added from.
                    speedMonitor.blockedUids.remove(uid);
                    speedMonitor.unlistedUids.remove(uid);
                    NetworkUtils.logDebugWithTag("DataLimitSpeed", "package removed from StripUids: " + packageName + "," + uid);
                    return;
                }
                return;
        }
    }
}
