/*
 * Sends a message to the Android log at debug level under the given tag.
 */
package util;

import android.util.Log;

/**
 * Writes debug messages to the Android log.
 */
public class DebugLog {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
