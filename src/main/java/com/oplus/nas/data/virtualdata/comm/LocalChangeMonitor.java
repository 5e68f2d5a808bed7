/*
 * Singleton that watches for system locale changes and passes them on to registered listeners.
 * start stores the context, builds a handler on the given looper and registers a receiver for
 * ACTION_LOCALE_CHANGED whose callbacks run on that looper's thread. Each matching broadcast calls
 * onLocaleChanged on every listener in the set. Listeners are added directly to the listeners set
 * under its own lock, as UserNotifierManager.start does.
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

import util.EffectUtils;

public final class LocalChangeMonitor {
    public static LocalChangeMonitor instance;
    public Context context;
    public Handler handler;
    public final HashSet<LocaleChangeListener> listeners = new HashSet<>();

    public interface LocaleChangeListener {
        void onLocaleChanged();
    }

    public static LocalChangeMonitor getInstance() {
        synchronized (LocalChangeMonitor.class) {
            if (instance == null) {
                instance = new LocalChangeMonitor();
            }
            return instance;
        }
    }

    /**
     * Each call registers another receiver, so calling start twice would deliver every locale
     * change twice.
     */
    public final void start(Context context, Looper looper) {
        this.context = context;
        this.handler = new Handler(looper);
        Log.d("LocalChangeMonitor", "LocalChangeMonitor start");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        this.context.registerReceiver(new BroadcastReceiver() {

            @Override // android.content.BroadcastReceiver
            public final void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                        VirtualDataUtils.logDebug("LocalChangeMonitor", EffectUtils.newBuilderWith("onReceive action:").append(intent.getAction()).toString());
                        LocalChangeMonitor localChangeMonitor = LocalChangeMonitor.this;
                        // Listeners run while the set's lock is held and the set is being
                        // iterated; a listener that adds to or removes from the set inside
                        // onLocaleChanged would break the iteration.
                        synchronized (localChangeMonitor.listeners) {
                            for (LocaleChangeListener localeChangeListener : localChangeMonitor.listeners) {
                                localeChangeListener.onLocaleChanged();
                            }
                        }
                    }
                }
            }
        }, intentFilter, null, this.handler);
    }
}
