/*
 * Turns airplane-mode broadcasts into change callbacks for registered listeners. One lazily
 * created instance keeps the last state it saw, and its receiver compares each broadcast with it,
 * so a repeat of the same state notifies no one. The listener set is guarded by its own monitor,
 * which both registration and notification take.
 */
package com.oplus.nas.data.virtualdata.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.HashSet;

public final class AirplaneModeMonitor {
    public static AirplaneModeMonitor sInstance;
    public boolean mAirplaneModeOn = false;
    public Handler mHandler;
    public final HashSet<AirplaneModeListener> mListeners = new HashSet();
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("android.intent.action.AIRPLANE_MODE".equals(intent.getAction())) {
                // A broadcast without the state extra counts as airplane mode off.
                boolean airplaneMode = intent.getBooleanExtra("state", false);
                VirtualDataUtils.logDebug("VirtualDataEvent", "onReceive " + airplaneMode);
                if (airplaneMode != AirplaneModeMonitor.this.mAirplaneModeOn) {
                    AirplaneModeMonitor.this.mAirplaneModeOn = airplaneMode;
                    synchronized (AirplaneModeMonitor.this.mListeners) {
                        for (AirplaneModeListener listener : AirplaneModeMonitor.this.mListeners) {
                            listener.onAirplaneModeChanged(airplaneMode);
                        }
                    }
                }
            }
        }
    };

    public interface AirplaneModeListener {
        void onAirplaneModeChanged(boolean z);
    }

    /**
     * The null check and the creation share the class lock, so concurrent first calls still
     * produce one instance.
     */
    public static AirplaneModeMonitor getInstance() {
        AirplaneModeMonitor airplaneModeMonitor;
        synchronized (AirplaneModeMonitor.class) {
            if (sInstance == null) {
                sInstance = new AirplaneModeMonitor();
            }
            airplaneModeMonitor = sInstance;
        }
        return airplaneModeMonitor;
    }

    public final void addListener(AirplaneModeListener listener) {
        synchronized (this.mListeners) {
            // An equal listener that is already present is not added a second time.
            this.mListeners.add(listener);
        }
    }
}
