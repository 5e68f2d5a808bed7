/*
 * Singleton that watches screen on and off broadcasts. start stores the context, builds a handler
 * on the given looper and registers a receiver for SCREEN_ON and SCREEN_OFF whose callbacks run on
 * that looper. Each of the two broadcasts posts one follow-up task to the same handler. The
 * screenOn flag starts true and is read by UserNotifierManager when it posts a data-disconnect
 * notification.
 */
package com.oplus.nas.data.virtualdata.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;

public final class ScreenStateMonitor {
    public static ScreenStateMonitor instance;
    public Context context;
    public Handler handler;
    public final HashSet<ScreenStateListener> listeners = new HashSet<>();
    public boolean screenOn = true;

    public interface ScreenStateListener {
        void onScreenOff();

        void onScreenOn();
    }

    public static ScreenStateMonitor getInstance() {
        synchronized (ScreenStateMonitor.class) {
            if (instance == null) {
                instance = new ScreenStateMonitor();
            }
            return instance;
        }
    }

    /**
     * Each call registers another receiver, so every screen broadcast would be handled once per
     * call.
     */
    public final void start(Context context, Looper looper) {
        this.context = context;
        this.handler = new Handler(looper);
        Log.d("ScreenStateMonitor", "ScreenStateMonitor start");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        this.context.registerReceiver(new BroadcastReceiver() {

            @Override // android.content.BroadcastReceiver
            public final void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                        // onReceive already runs on the handler's thread, so posting again queues
                        // the work behind messages already waiting instead of running it inside
                        // the broadcast callback.
                        ScreenStateMonitor.this.handler.post(new androidx.activity.e_2(this, 13));
                    } else if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                        ScreenStateMonitor.this.handler.post(new androidx.activity.d_2(this, 16));
                    }
                }
            }
        }, intentFilter, null, this.handler);
    }
}
