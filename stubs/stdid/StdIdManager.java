/*
 * Stand-in for the system ID SDK (the standard ID service). A service counts as present when its package is installed;
 * the ids come from the Java system property "nas.duid" (the DUID; the other ids are empty).
 */
package stdid;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

public final class StdIdManager {
    private static final StdIdManager INSTANCE = new StdIdManager();
    /** The keys of the last getIds call. */
    public List<String> askedKeys;

    public static StdIdManager getInstance() {
        return INSTANCE;
    }

    public HashMap<String, String> getIds(Context context, List<String> keys) {
        askedKeys = keys;
        HashMap<String, String> ids = new HashMap<>();
        for (String key : keys) {
            ids.put(key, "DUID".equals(key) ? System.getProperty("nas.duid", "") : "");
        }
        return ids;
    }
}
