/*
 * Type 0 passes an app name and flag on to DataScoreService$5.dispatchApStateCallback. Any other
 * type applies one app's stuck-state change to an AppStateRecord: it updates stuckApps and, when
 * the app is in the foreground and the default network has a calc, updates the QoE event and
 * record.latency.
 */
package com.oplus.nas.data.datascore;

import android.util.Log;

import com.android.internal.util.StateMachine;

public final class StuckStateTask implements Runnable {
    public final int type;
    public final Object target;
    public final String name;
    public final boolean flag;

    @Override
    public final void run() {
        if (this.type != 0) {
            AppStateRecord record = (AppStateRecord) this.target;
            String appName = this.name;
            boolean isStuck = this.flag;
            DataScoreCalc dataScoreCalc = DataScoreService.getInstance().getCalcByDefaultNetwork();
            // Relies on foregroundAppMonitor having been set by the record's DataScoreTask.
            boolean isAppInFg = record.foregroundAppMonitor.getForegroundApps().contains(appName);
            Log.d("AppStateRecord", "appStuckStateChange: isAppInfg=" + isAppInFg + " appName=" + appName + " isStuck=" + isStuck);
            if (isStuck) {
                record.stuckApps.add(appName);
                if (isAppInFg && dataScoreCalc != null) {
                    int thisLatency = record.getAppLatency(appName);
                    // Outside qoeStuckState the new app's threshold is always sent. Inside it,
                    // only a lower threshold replaces the current one: with record.latency 300, an
                    // app at 200 sends 200, and an app at 400 sends nothing.
                    if (((StateMachine) dataScoreCalc).getCurrentState() != dataScoreCalc.qoeStuckState) {
                        Log.d("AppStateRecord", "appStuckStateChange not in QoeStuck State, set latency to " + thisLatency);
                        record.latency = thisLatency;
                        dataScoreCalc.updateQoeEvent(true, thisLatency);
                    } else if (thisLatency < record.latency) {
                        Log.d("AppStateRecord", "appStuckStateChange stuck app lateny smaller, set latency to " + thisLatency);
                        record.latency = thisLatency;
                        dataScoreCalc.updateQoeEvent(true, thisLatency);
                    }
                }
            } else {
                // Clearing a foreground app turns the QoE event off even if other foreground apps
                // are still in stuckApps, until the next foreground change or screen-on
                // evaluation.
                record.stuckApps.remove(appName);
                if (isAppInFg && dataScoreCalc != null) {
                    record.latency = -1;
                    dataScoreCalc.updateQoeEvent(false, -1);
                }
            }
        } else {
            DataScoreService$5.dispatchApStateCallback((DataScoreService$5) this.target, this.name, this.flag);
        }
    }

    public StuckStateTask(Object target, String name, boolean flag, int type) {
        this.type = type;
        this.target = target;
        this.name = name;
        this.flag = flag;
    }
}
