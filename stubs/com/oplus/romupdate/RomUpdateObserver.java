// Stands in for the ROM-update service's observer: clients register a listener per filter name
// and are called when that filter's data is updated (see RomUpdateProvider.publish).
package com.oplus.romupdate;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RomUpdateObserver {
    public interface OnReceiveListener {
        void onReceive(Context context);
    }

    private static final RomUpdateObserver INSTANCE = new RomUpdateObserver();

    /** Listeners per filter name. */
    public final Map<String, List<OnReceiveListener>> listeners = new ConcurrentHashMap<>();

    public static RomUpdateObserver getInstance() {
        return INSTANCE;
    }

    public void register(String filterName, OnReceiveListener listener) {
        listeners.computeIfAbsent(filterName, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Calls the listeners of the filter. */
    public void notifyUpdate(Context context, String filterName) {
        for (OnReceiveListener l : listeners.getOrDefault(filterName, new ArrayList<>())) {
            l.onReceive(context);
        }
    }
}
