/*
 * Lazily created, process-wide holder of a log client; its logError reports whether the write
 * failed.
 */
package app.openid.log;

import android.util.Log;

import com.oplus.log.Logger;

public final class LogManager {
    public static volatile LogManager instance;
    public Logger logger;

    public static LogManager getInstance() {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // other threads.
        if (instance == null) {
            synchronized (LogManager.class) {
                if (instance == null) {
                    instance = new LogManager();
                }
            }
        }
        return instance;
    }

    public final boolean logError(String tag, String msg) {
        // Returns true when logger is null or writing throws, and false after a successful write;
        // errors are swallowed.
        boolean failed = true;
        try {
            Logger logger = this.logger;
            if (logger != null) {
                logger.getSimpleLog().e(tag, msg);
                failed = false;
            } else {
                Log.w("g", "networkLogger fail！");
            }
        } catch (Throwable th) {

        }
        return failed;
    }
}
