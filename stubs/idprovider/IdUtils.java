/*
 * Stand-in for the system ID SDK (the SDK's helpers). A service counts as present when its package is installed;
 * the ids come from the Java system property "nas.duid" (the DUID; the other ids are empty).
 */
package idprovider;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class IdUtils {
    public static final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    public static String toPackageName(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public static List<String> getIdKeys() {
        return Arrays.asList("GUID", "OUID", "OUID_STATUS", "AUID", "APID", "DUID");
    }
}
