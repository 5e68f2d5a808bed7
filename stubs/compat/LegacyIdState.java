/*
 * Stand-in for the system ID SDK (the SDK's state of the older ID services). A service counts as present when its package is installed;
 * the ids come from the Java system property "nas.duid" (the DUID; the other ids are empty).
 */
package compat;

import android.content.Context;

public final class LegacyIdState {
    public static boolean supported;
    public static boolean initialized;

    public static Context appContext(Context context) {
        return context != null && context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
