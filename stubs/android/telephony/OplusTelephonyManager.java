/*
 * Stand-in for the phone maker's telephony extension (android.telephony.OplusTelephonyManager).
 * Each area adds only the members its code calls.
 */
package android.telephony;

import android.content.Context;

public class OplusTelephonyManager {
    private static OplusTelephonyManager sInstance;

    public static synchronized OplusTelephonyManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OplusTelephonyManager();
        }
        return sInstance;
    }
}
