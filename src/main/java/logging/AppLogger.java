/*
 * Static wrappers pass the tag and message straight to android.util.Log at debug, info, warn or
 * error priority. The INSTANCE field lets instance-style Java calls compile and carries no state.
 */
package logging;

import android.util.Log;

/**
 * The app's tagged logger, written to logcat. Java calls it as {@code AppLogger.INSTANCE.info(...)} or
 * {@code AppLogger.info(...)}, Kotlin as {@code AppLogger.info(...)}.
 */
public final class AppLogger {
    public static final AppLogger INSTANCE = new AppLogger();

    private AppLogger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    /** A plain diagnostic line. */
    public static void log(String tag, String msg) {
        // Same priority and output as info.
        Log.i(tag, msg);
    }

    /** A user-visible event (an action taken, a setting saved). */
    public static void event(String tag, String msg) {
        // Logged at info priority with a fixed prefix, so events can be filtered apart from other
        // lines in logcat.
        Log.i(tag, "[event] " + msg);
    }

    public static void exception(String tag, String msg, Throwable t) {
        // Identical to the three-argument error.
        Log.e(tag, msg, t);
    }
}
