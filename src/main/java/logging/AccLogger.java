package logging;

import android.util.Log;

/** Log lines of the game acceleration code. */
public final class AccLogger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
