/* Stand-in for another app's library: the DeepThinker event client SDK (its client logger). */
package deepthinker.client;

import android.util.Log;

public class DeepThinkerLog {
    public static void log(String msg) {
        Log.d("DeepThinkerSDK", msg);
    }

    public static void logWithTag(String tag, String msg) {
        Log.d("DeepThinkerSDK", tag + ": " + msg);
    }

    public static void logWithThrowable(String tag, String msg, Throwable t) {
        Log.e("DeepThinkerSDK", tag + ": " + msg, t);
    }
}
