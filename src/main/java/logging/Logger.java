/*
 * Static wrappers that pass tag and message unchanged to android.util.Log. trace logs at verbose,
 * debug, info and warn log at their own levels, and both error methods log at error, with
 * errorWithStack adding the throwable's stack trace.
 */
package logging;

import android.util.Log;

/**
 * Scanner log lines, handed on to android.util.Log.
 */
public class Logger {

    public static void trace(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void errorWithStack(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
