package stats;

import android.content.Context;

import java.util.Map;

import oplus.util.OplusStatistics;

/**
 * Uploads statistics events through the platform's statistics service. report works with the
 * context it is given, so it needs no initialize first; initialize keeps the application context.
 */
public final class StatsReporter {
    public static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void report(Context context, String appId, String eventId, Map<String, String> values) {
        OplusStatistics.onCommon(context, appId, eventId, values, false);
    }
}
