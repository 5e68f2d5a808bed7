/*
 * Applies one package broadcast to DpiManager's name-to-uid map, on whatever thread runs this
 * task, then pushes the whole map back through sendDpiUids.
 */
package com.oplus.nas.data.dpi;

import com.oplus.nas.data.comm.NetworkUtils;

public final class PackageChangeTask implements Runnable {
    public final DpiManager service;
    public final String action;
    public final String appname;
    public final int appUid;

    public PackageChangeTask(DpiManager service, String action, String packageName, int uid) {
        this.service = service;
        this.action = action;
        this.appname = packageName;
        this.appUid = uid;
    }

    @Override
    public final void run() {
        DpiManager service = this.service;
        // Only packages in dpiApps are tracked. Others are ignored whatever the action.
        if (service.dpiApps.contains(this.appname)) {
            switch (this.action) {
                case "android.intent.action.PACKAGE_REPLACED":
                    // Replacing a package changes nothing, so the stored uid is kept.
                    break;
                case "android.intent.action.PACKAGE_REMOVED":
                    // Removal and addition each send the full map, not just the changed entry.
                    // Adding a name that is already present overwrites its uid.
                    service.uidMap.remove(this.appname);
                    service.sendDpiUids(service.uidMap);
                    break;
                case "android.intent.action.PACKAGE_ADDED":
                    service.uidMap.put(this.appname, Integer.valueOf(this.appUid));
                    service.sendDpiUids(service.uidMap);
                    break;
                default:
                    NetworkUtils.logErrorWithTag("DpiService", "unknown action:" + this.action);
                    break;
            }
        }
    }
}
