// Stands in for the animation library's logger (com.airbnb.lottie.utils Logger); the callers pass
// no message, so each level logs a fixed one.
package log;

public final class Logger {
    public static void debug() {
        com.airbnb.lottie.utils.Logger.debug("network cache");
    }

    public static void warning() {
        com.airbnb.lottie.utils.Logger.warning("network cache");
    }

    public static void error() {
        com.airbnb.lottie.utils.Logger.error("network cache", null);
    }
}
