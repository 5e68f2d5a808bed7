/*
 * Stand-in for the phone maker's thermal service helper (com.oplus.util.OplusHoraeThermalHelper):
 * it keeps the listeners it is given, and pushTemperature hands them a reading.
 */
package com.oplus.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class OplusHoraeThermalHelper {
    private static final OplusHoraeThermalHelper INSTANCE = new OplusHoraeThermalHelper();

    /** Whether the thermal service takes listeners; a test sets it false to see the retries. */
    public boolean available = true;
    public int addCount = 0;
    public final List<IThermalListener> listeners = new ArrayList<>();

    public interface IThermalListener {
        void notifyThermalBroadCast(int level, int temp);

        void thermalLevel(int level);
    }

    public static OplusHoraeThermalHelper getInstance() {
        return INSTANCE;
    }

    public boolean addHoraeThermalStatusListener(Context context, IThermalListener listener) {
        addCount++;
        if (available) {
            listeners.add(listener);
        }
        return available;
    }

    /** Pushes a reading (temperature in hundredths of a degree) to every listener. */
    public void pushTemperature(int level, int temp) {
        for (IThermalListener listener : new ArrayList<>(listeners)) {
            listener.notifyThermalBroadCast(level, temp);
        }
    }
}
