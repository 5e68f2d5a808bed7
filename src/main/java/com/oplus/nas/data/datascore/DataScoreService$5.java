/*
 * Receives OlkManager callbacks for a DataScoreService and hands each one to the service's
 * handler, so the callback itself only posts. Bandwidth and real-time events are just logged from
 * a posted lambda. Socket-priority events are wrapped in a DispatchTask or a ToastTask, and
 * app-state events in a StuckStateTask. The public static dispatch methods give other classes in
 * the package access to the private logging and app-state code.
 */
package com.oplus.nas.data.datascore;

import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.network.OlkManager;
import com.oplus.network.OlkStreamParam;

class DataScoreService$5 implements OlkManager.OlkListener {

    /**
     * The service whose handler, foreground-app monitor, score calculators and app-state record
     * every callback uses.
     */
    public final DataScoreService service;

    public DataScoreService$5(DataScoreService dataScoreService) {
        this.service = dataScoreService;
    }
    private static void logClearSocketPriority(String packageName, OlkStreamParam param) {
        NetworkUtils.logDebug("clearSocketPriorityCallback " + packageName + ", param:" + param);
    }

    private static void logSetSocketPriority(String packageName, OlkStreamParam param) {
        NetworkUtils.logDebug("setSocketPriorityCallback " + packageName + ", param:" + param);
    }

    public static void dispatchSetSocketPriority(String packageName, OlkStreamParam param) {
        logSetSocketPriority(packageName, param);
    }

    public static void dispatchApStateCallback(DataScoreService$5 listener, String packageName,
            boolean delay) {
        listener.applyApStateCallback(packageName, delay);
    }

    public static void dispatchClearSocketPriority(String packageName, OlkStreamParam param) {
        logClearSocketPriority(packageName, param);
    }

    /**
     * A package that is not among the service's foreground apps only gets a log line. For a
     * foreground package, each DataScoreCalc reports its last total, TCP and DNS scores together
     * with the delay flag, and then the app-state record receives a StuckStateTask on its own
     * handler.
     */
    private void applyApStateCallback(String packageName, boolean delay) {
        boolean isForeground = service.mDataApps.getForegroundApps().contains(packageName);
        NetworkUtils.logDebug("setApStateCallback package " + packageName + " foreground "
                + isForeground + " set delay:" + delay);
        if (isForeground) {
            service.mScoreCalcs.forEach((netid, calc) -> {
                calc.log("recordApStateRecord " + delay);
                // The foreground apps sent with each report come from the calc's own appMonitor,
                // not from service.mDataApps.
                calc.recorder.reportNetworkScore(calc.lastTotalScore, 5, calc.appMonitor.getForegroundApps(),
                        calc.lastTcpScore, calc.lastDnsScore,
                        calc.netManager.getNetworkCapabilities(calc.network), calc.network, delay);
            });
            // With no app-state record on the service, only the score reports above are made.
            if (service.mAppStateRecord != null) {
                AppStateRecord record = service.mAppStateRecord;
                record.handler.post(new StuckStateTask(record, packageName, delay, 1));
            }
        }
    }

    /**
     * Clear socket priority callback.
     *
     * @param packageName the package name
     * @param param       the param
     */
    @Override
    public void clearSocketPriorityCallback(String packageName, OlkStreamParam param) {
        // The task carries the package, the stream parameters and the code 0; the callback returns
        // as soon as it is posted.
        service.mHandler.post(new DispatchTask(packageName, param, 0));
    }

    /**
     * Sets ap bandwith callback.
     *
     * @param packagName the packag name
     * @param rxBw       the rx bw
     * @param txBw       the tx bw
     */
    @Override
    public void setApBandwithCallback(String packagName, int rxBw, int txBw) {
        service.mHandler.post(() -> {
            NetworkUtils.logDebug(
                    "setApBandwithCallback " + packagName + ", rxBw:" + rxBw + "," + "txBw:"
                            + txBw);
        });
    }

    @Override
    public void setApStateCallback(String packageName, boolean delay) {
        // The task carries this listener, the package, the delay flag and the code 0;
        // applyApStateCallback is private and is reachable from other classes only through
        // dispatchApStateCallback.
        service.mHandler.post(new StuckStateTask(this, packageName, delay, 0));
    }

    @Override
    public void setRealTimeEventCallback(String packageName, int event) {
        service.mHandler.post(() -> {
            NetworkUtils.logDebug(
                    "setRealTimeEventCallback " + packageName + ", event:" + event);
        });
    }

    @Override
    public void setSocketPriorityCallback(String packageName, OlkStreamParam param) {
        // Set events are wrapped in a ToastTask, while clear events use a DispatchTask.
        service.mHandler.post(new ToastTask(packageName, param));
    }

}
