/*
 * Runnable that PackageChangeReceiver posts onto the monitor's handler. It hands one package
 * broadcast's action, package name and uid to every AppEventListener added through
 * addForegroundListener, in registration order, while holding the fgListeners lock.
 */
package com.oplus.nas.data.comm;

public final class PackageEventDispatcher implements Runnable {
    public final AppForegroundMonitor.PackageChangeReceiver receiver;
    public final String action;
    public final String packageName;
    public final int uid;

    public final void run() {
        // The receiver is an inner class, so its enclosing monitor is reached through getMonitor.
        AppForegroundMonitor monitor = receiver.getMonitor();
        synchronized (monitor.fgListeners) {
            for (AppForegroundMonitor.AppEventListener l : monitor.fgListeners) {
                l.onPackageEvent(action, packageName, uid);
            }
        }
    }
    public PackageEventDispatcher(AppForegroundMonitor.PackageChangeReceiver packageChangeReceiver, String action, String packageName, int uid) {
        this.receiver = packageChangeReceiver;
        this.action = action;
        this.packageName = packageName;
        this.uid = uid;
    }
}
