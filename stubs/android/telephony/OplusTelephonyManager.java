/*
 * Stand-in for the phone maker's telephony extension (android.telephony.OplusTelephonyManager).
 * Each area adds only the members its code calls.
 */
package android.telephony;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class OplusTelephonyManager {
    private static OplusTelephonyManager sInstance;

    /** What connect(boolean) answers; a test sets it false to see the retries. */
    public boolean connectable = true;
    public int connectCount = 0;
    public final List<ITelephonyExtCallback> callbacks = new ArrayList<>();

    /** The vendor telephony service's event callback. */
    public interface ITelephonyExtCallback {
        void onbinderDied();

        void onTelephonyEventReport(int slotId, int eventId, Bundle bundle);
    }

    public static synchronized OplusTelephonyManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OplusTelephonyManager();
        }
        return sInstance;
    }

    public boolean connect(boolean wait) {
        connectCount++;
        return connectable;
    }

    public void registerCallbackExternal(ITelephonyExtCallback callback) {
        callbacks.add(callback);
    }

    /** Raises a vendor telephony event (e.g. 3023 game info, 3024 game switch) to every callback. */
    public void raiseEvent(int slotId, int eventId, Bundle bundle) {
        for (ITelephonyExtCallback callback : new ArrayList<>(callbacks)) {
            callback.onTelephonyEventReport(slotId, eventId, bundle);
        }
    }
}
