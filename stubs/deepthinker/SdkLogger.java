/* Stand-in for another app's library: the DeepThinker event client SDK (its logger). */
package deepthinker;

import android.util.Log;

public class SdkLogger {
    public static boolean debugEnabled = false;

    public static void debug(String tag, String msg) {
        Log.d("DeepThinkerSDK", tag + ": " + msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e("DeepThinkerSDK", tag + ": " + msg, t);
    }
}
