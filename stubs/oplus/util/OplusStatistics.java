/*
 * Stand-in for the phone maker's platform statistics upload (oplus.util.OplusStatistics): it keeps
 * and logs each event it is given, so a run shows what was reported.
 */
package oplus.util;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OplusStatistics {
    /** One reported event: app id, event id and its values. */
    public static final class Event {
        public final String appId;
        public final String eventId;
        public final Map<String, String> values;

        Event(String appId, String eventId, Map<String, String> values) {
            this.appId = appId;
            this.eventId = eventId;
            this.values = values;
        }
    }

    public static final List<Event> reported = new ArrayList<>();

    public static void onCommon(Context context, String appId, String eventId, Map<String, String> values,
            boolean uploadNow) {
        Map<String, String> copy = values == null ? new HashMap<>() : new HashMap<>(values);
        synchronized (reported) {
            reported.add(new Event(appId, eventId, copy));
        }
        Log.i("OplusStatistics", appId + "/" + eventId + " " + copy);
    }
}
