/*
 * Two helpers: the installed app's version code, and the last failure line of the charon log file.
 */
package us.brarolio.speedvpn.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;

import us.brarolio.speedvpn.logic.CharonVpnService;

public class AppUtils {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Any lookup failure yields 0, which callers such as ConnectionReporter send as is.
            return 0;
        }
    }

    /** The last line of the charon log that tells of a failure or error, null when none. */
    public static String getLastError(Context context) {
        String last = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(CharonVpnService.getLogFile(context)));
            String line;
            while ((line = reader.readLine()) != null) {
                // The match ignores case, so lines with "Failed" or "ERROR" count too; the last
                // match wins, e.g. an error on the third line and a failure on the ninth give the
                // ninth.
                String lower = line.toLowerCase();
                if (lower.contains("failed") || lower.contains("error")) {
                    last = line;
                }
            }
            reader.close();
        } catch (Exception e) {
            return last;
        }
        return last;
    }
}
