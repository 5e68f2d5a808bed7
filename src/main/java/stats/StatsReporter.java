package stats;

import android.content.Context;

import oplus.util.OplusStatistics;

import java.util.HashMap;

/** Reports statistics events to the platform's statistics upload. */
public final class StatsReporter {
    public static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void report(Context context, String tag, String event, HashMap<String, String> values) {
        OplusStatistics.onCommon(context, tag, event, values, false);
    }
}
