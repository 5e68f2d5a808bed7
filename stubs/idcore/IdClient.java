/*
 * Stand-in for the system ID SDK (the SDK's client holder). A service counts as present when its package is installed;
 * the ids come from the Java system property "nas.duid" (the DUID; the other ids are empty).
 */
package idcore;

import android.content.Context;

public class IdClient {
    public Context context;
}
