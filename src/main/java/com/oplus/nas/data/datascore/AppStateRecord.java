/*
 * Tracks which apps have reported being stuck. When the foreground app changes or the screen turns
 * on, it picks the stuck foreground app with the smallest latency threshold and sends a QoE event
 * to the DataScoreCalc of the default network. The constructor posts a DataScoreTask of type 1 to
 * the handler, which fills in foregroundAppMonitor, the listeners and config on the looper thread.
 * Listener callbacks only post messages, so evaluation runs on that same thread. StuckStateTask
 * also adds to and removes from stuckApps, and reads and writes latency.
 */
package com.oplus.nas.data.datascore;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.ScreenStateMonitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class AppStateRecord {
    private static final int EVENT_FOREGROUND_APP_CHANGE = 1;
    private static final int EVENT_SCREEN_ON = 2;
    private static final String TAG = "AppStateRecord";
    public static AppStateRecord instance;
    public DataScoreConfig config = null;
    public AppForegroundMonitor foregroundAppMonitor = null;
    public AppStateHandler handler = null;
    /**
     * Last threshold sent with a QoE event; it is set to -1 once evaluation finds no stuck
     * foreground app, and StuckStateTask compares new thresholds against it.
     */
    public int latency = 500;
    /**
     * Only posts a message, so evaluation happens on the handler's looper thread rather than on
     * the monitor's calling thread.
     */
    public AppForegroundMonitor.AppChangeListener foregroundListener = new AppForegroundMonitor.AppChangeListener() {
        @Override
        public final void foregroundAppChange() {
            AppStateRecord.this.handler.sendEmptyMessage(EVENT_FOREGROUND_APP_CHANGE);
        }
    };
    /**
     * App names currently reported stuck; StuckStateTask adds and removes them, and
     * evaluateStuckApps reads them.
     */
    public HashSet stuckApps = new HashSet();
    public ScreenStateMonitor.ScreenListener screenListener = new ScreenStateMonitor.ScreenListener() {
        @Override
        public final void screenOn() {
            AppStateRecord.this.handler.sendEmptyMessage(EVENT_SCREEN_ON);
        }
    };

    public AppStateRecord(Looper looper) {
        this.handler = new AppStateHandler(looper);
        // Listener registration and config loading run on the handler thread
        this.handler.post(new DataScoreTask(this, 1));
    }

    public final class AppStateHandler extends Handler {
        public AppStateHandler(Looper looper) {
            super(looper);
        }

        /**
         * Intersects the foreground apps with stuckApps, then keeps the minimum threshold; for
         * example, stuck foreground apps A (300) and B (200) give the pair (B, 200) and
         * updateQoeEvent(true, 200). With equal thresholds the first one iterated wins, because
         * the comparison is strict. If there is no calc, the latency field is left unchanged.
         */
        public final void evaluateStuckApps() {
            Log.d(AppStateRecord.TAG, "isFgAppInStuckList");
            ArrayList ret = new ArrayList();
            // foregroundAppMonitor is assigned before the listeners are registered, so messages
            // that reach here find it set.
            Iterator it = AppStateRecord.this.foregroundAppMonitor.getForegroundApps().iterator();
            while (it.hasNext()) {
                String fgApp = (String) it.next();
                Log.d(AppStateRecord.TAG, "getFgAppInStuckList: fgApp " + fgApp);
                if (AppStateRecord.this.stuckApps.contains(fgApp)) {
                    ret.add(fgApp);
                }
            }
            Pair<String, Integer> stuckApp = null;
            if (ret.size() > 0) {
                // Pick the foreground stuck app with the smallest latency threshold
                String stuckAppName = "";
                // -1 means no candidate has been seen yet, so the first app always sets the
                // minimum.
                int minLatency = -1;
                Iterator it2 = ret.iterator();
                while (it2.hasNext()) {
                    String tmpAppName = (String) it2.next();
                    int thisLatency = AppStateRecord.this.getAppLatency(tmpAppName);
                    if (minLatency == -1 || thisLatency < minLatency) {
                        stuckAppName = tmpAppName;
                        minLatency = thisLatency;
                    }
                }
                stuckApp = new Pair<>(stuckAppName, Integer.valueOf(minLatency));
            }
            DataScoreCalc dataScoreCalc = DataScoreService.getInstance().getCalcByDefaultNetwork();
            if (dataScoreCalc != null) {
                // No stuck app is in the foreground: latency is reset to -1 and the calc is told
                // the QoE event is off.
                if (stuckApp == null) {
                    Log.d(AppStateRecord.TAG, "handleMessage: not fg stuck app, updateQoeEvent false");
                    AppStateRecord.this.latency = -1;
                    dataScoreCalc.updateQoeEvent(false, -1);
                    return;
                }
                AppStateRecord.this.latency = ((Integer) stuckApp.second).intValue();
                dataScoreCalc.updateQoeEvent(true, AppStateRecord.this.latency);
                Log.d(AppStateRecord.TAG, "handleMessage: updateQoeEvent true and latency is " + AppStateRecord.this.latency + " " + ((String) stuckApp.first));
                return;
            }
            Log.d(AppStateRecord.TAG, "handleMessage: dataScoreCalc == null");
        }

        @Override
        public final void handleMessage(Message msg) {
            int i = msg.what;
            if (i != EVENT_FOREGROUND_APP_CHANGE) {
                if (i == EVENT_SCREEN_ON) {
                    Log.d(AppStateRecord.TAG, "handleMessage: EVENT_SCREEN_ON");
                    evaluateStuckApps();
                }
            } else {
                Log.d(AppStateRecord.TAG, "handleMessage: EVENT_FOREGROUND_APP_CHANGE");
                evaluateStuckApps();
            }
        }
    }

    /**
     * Returns the per-app entry from appTcpLatencies if there is one, and otherwise the config's
     * goodTcpLatency. Before DataScoreTask has loaded config, it falls back to 500, the same value
     * latency starts with.
     */
    public final int getAppLatency(String appName) {
        DataScoreConfig dataScoreConfig = this.config;
        if (dataScoreConfig != null) {
            return dataScoreConfig.appTcpLatencies.size() != 0 && dataScoreConfig.appTcpLatencies.containsKey(appName)
                    ? dataScoreConfig.appTcpLatencies.get(appName).intValue()
                    : dataScoreConfig.goodTcpLatency;
        }
        return 500;
    }
}
