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
    public final int type;
    public final Object owner;
    public final int intValue;
    public final String stringValue;
    public final Object extra;

    public PackageChangeTask(SpeedMonitor monitor, String str, String str2, int i) {
        this.type = 1;
        this.owner = monitor;
        this.stringValue = str;
        this.extra = str2;
        this.intValue = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            default:
                String str = this.stringValue;
                String str2 = (String) this.extra;
                int i = this.intValue;
                SpeedMonitor speedMonitor = (SpeedMonitor) this.owner;
                Objects.requireNonNull(speedMonitor);
                Objects.requireNonNull(str);
                // 0: replaced, 1: removed, 2: added
                char c = 65535;
                // The hash narrows the choice and equals confirms it. Any other string, even one
                // with the same hash, leaves c at 65535 and is logged as unexpected.
                int hashCode = str.hashCode();
                if (hashCode != -810471698) {
                    if (hashCode != 525384130) {
                        if (hashCode == 1544582882 && str.equals("android.intent.action.PACKAGE_ADDED")) {
                            c = 2;
                        }
                    } else if (str.equals("android.intent.action.PACKAGE_REMOVED")) {
                        c = 1;
                    }
                } else if (str.equals("android.intent.action.PACKAGE_REPLACED")) {
                    c = 0;
                }
                // REPLACED changes nothing and returns without logging.
                if (c != 0) {
                    if (c != 1) {
                        if (c != 2) {
                            NetworkUtils.logDebugWithTag("DataLimitSpeed", "onPackageChange unexpected action: " + str);
                            return;
                        }
                        // The white list is checked first. A package on both lists goes only into
                        // blockedUids.
                        if (speedMonitor.config.getSpeedWhiteApps().contains(str2)) {
                            speedMonitor.blockedUids.add(i);
                            NetworkUtils.logDebugWithTag("DataLimitSpeed", "package added to SocketWhiteStripUids: " + str2 + "," + i);
                            return;
                        }
                        HashSet<String> hashSet = speedMonitor.config.dpiSpeedApps;
                        // A null dpiSpeedApps counts as empty, so the package is ignored.
                        if (hashSet == null) {
                            hashSet = new HashSet<>();
                        }
                        if (hashSet.contains(str2)) {
                            speedMonitor.unlistedUids.add(i);
                            NetworkUtils.logDebugWithTag("DataLimitSpeed", "package added to DpitripUids: " + str2 + "," + i);
                            return;
                        }
                        return;
                    }
                    // On removal, the uid is dropped from both sets whichever one held it.
                    speedMonitor.blockedUids.remove(i);
                    speedMonitor.unlistedUids.remove(i);
                    NetworkUtils.logDebugWithTag("DataLimitSpeed", "package removed from StripUids: " + str2 + "," + i);
                    return;
                }
                return;
        }
    }
}
