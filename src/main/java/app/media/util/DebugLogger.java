/*
 * Writes debug messages to Android's log under the caller's tag.
 */
package app.media.util;

import android.util.Log;

public class DebugLogger {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
