/*
 * Singleton that turns screen-off, screen-on and user-present broadcasts into calls on registered
 * ScreenListeners. init creates a handler on the given looper and then registers ScreenReceiver,
 * so onReceive always finds the handler set. The receiver posts each intent as EventDispatchTask
 * code 2 to that handler, which calls the listeners on that looper under the list lock.
 */
package com.oplus.nas.data.comm;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.ArrayList;

public final class ScreenStateMonitor {

    public static ScreenStateMonitor instance = null;
    public Context context;
    public Handler handler;
    public final ArrayList<ScreenListener> screenListeners = new ArrayList<>();
    public PowerManager powerManager = null;
    public KeyguardManager keyguardManager = null;
    public ScreenReceiver screenReceiver = null;

    public ScreenStateMonitor() {
        // Created in the constructor, so the receiver exists before init registers it.
        screenReceiver = new ScreenReceiver();
    }

    public static ScreenStateMonitor getInstance() {
        synchronized (ScreenStateMonitor.class) {
            if (instance == null) {
                instance = new ScreenStateMonitor();
            }

            return instance;
        }
    }

    public final class ScreenReceiver extends BroadcastReceiver {

        public final static int RECEIVER_ID = 0;

        public void onReceive(final Context context, final Intent intent) {
            // Intents with a null or empty action are dropped, since EventDispatchTask switches on
            // the action string.
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }
            // Code 2 selects EventDispatchTask's screen branch; any value other than 0 and 1
            // would.
            handler.post(new EventDispatchTask(this, intent, 2));
        }//onReceive

        // The monitor that owns this receiver, used when screen events are dispatched.
        ScreenStateMonitor getMonitor() {
            return ScreenStateMonitor.this;
        }
    }

    public interface ScreenListener {
        default void screenOn() {}
        default void screenOff() {}
    }

    public final void init(Context context, Looper looper) {
        this.context = context;
        handler = new Handler(looper);

        IntentFilter screenStatusFilter = new IntentFilter();
        screenStatusFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStatusFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStatusFilter.addAction(Intent.ACTION_USER_PRESENT);
        // With no scheduler argument, onReceive runs on the main thread; the post moves listener
        // calls onto the looper given to init.
        context.registerReceiver(screenReceiver, screenStatusFilter);

        powerManager = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
        keyguardManager = (KeyguardManager)this.context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * Duplicates are checked with equals, so adding the same listener twice keeps one entry.
     */
    public final void addScreenListener(ScreenListener listener) {
        synchronized (screenListeners) {
            if (!screenListeners.contains(listener)) {
                screenListeners.add(listener);
            }
        }
    }
}
