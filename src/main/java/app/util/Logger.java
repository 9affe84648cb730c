/*
 * Writes a message to the Android log at error level under the given tag.
 */
package app.util;

import android.util.Log;

public class Logger {

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
