/*
 * Sends a tagged message to a file sink and, when the caller asks, to Android logcat. Each output
 * has its own minimum level taken from BaseLogger, and a level of -1 turns that output off.
 */
package util;

import android.text.TextUtils;
import android.util.Log;

import logger.BaseLogger;
import sink.FileLogSink;
import sink.LogSink;

public final class ConsoleFileLogger extends BaseLogger {
    public final LogSink sink;

    public ConsoleFileLogger(LogSink logSink) {
        this.sink = logSink;
    }

    @Override
    public final void checkAndLog(String tag, String message, boolean toConsole, byte level) {
        // A null or empty tag or message skips both outputs, because TextUtils.isEmpty treats null
        // as empty.
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message)) {
            // The file write also needs a non-null sink, which is cast to FileLogSink. For
            // example, a file level of 3 accepts messages at levels 3, 4 and 5.
            if (getFileLogLevel() != -1 && level >= getFileLogLevel() && !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message) && this.sink != null) {
                ((FileLogSink) this.sink).writeLog(tag, message, level, getLogType());
            }
            // Console levels 1 to 5 map to verbose, debug, info, warn and error. Any other level
            // passes the checks but writes nothing to logcat.
            if (toConsole && getConsoleLogLevel() != -1 && level >= getConsoleLogLevel()) {
                if (level == 1) {
                    Log.v(tag, message);
                    return;
                }
                if (level == 2) {
                    Log.d(tag, message);
                } else if (level == 3) {
                    Log.i(tag, message);
                } else if (level == 4) {
                    Log.w(tag, message);
                } else if (level == 5) {
                    Log.e(tag, message);
                }
            }
        }
    }
}
