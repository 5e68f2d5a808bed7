/*
 * Stand-in for the platform's network-error-collection manager (com.oplus.nec.OplusNecManager),
 * reached by reflection. It logs and keeps each broadcast it is asked for.
 */
package com.oplus.nec;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OplusNecManager {
    private static OplusNecManager sInstance;
    /** Each broadcast as {name, slot/subId, error code or Bundle, info}. */
    public static final List<Object[]> broadcasts = new ArrayList<>();

    public static synchronized OplusNecManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OplusNecManager();
        }
        return sInstance;
    }

    private static void keep(Object... call) {
        Log.d("OplusNecManager", java.util.Arrays.toString(call));
        synchronized (broadcasts) {
            broadcasts.add(call);
        }
    }

    public void broadcastGameLargeDelayError(int subId, int errorCode, String info) {
        keep("broadcastGameLargeDelayError", subId, errorCode, info);
    }

    public void broadcastNetworkDiagnosis(int phoneId, Bundle data) {
        keep("broadcastNetworkDiagnosis", phoneId, data.getInt("errorcode"), data.getString("diagnosisInfo"));
    }
}
