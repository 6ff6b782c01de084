/*
 * Writes debug messages to logcat under the tag "speedvpn".
 */
package us.brarolio.speedvpn.util;

import android.util.Log;

/** Debug log. */
public class DebugLog {
    public static void log(String message) {
        Log.d("speedvpn", message);
    }
}
