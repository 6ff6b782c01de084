/*
 * Reads the device model, the IMSI and the Android ID; only getImsi catches failures and maps them
 * to "".
 */
package us.brarolio.speedvpn.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/** Device details sent with the acquire request. */
public class DeviceInfo {
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /** The IMSI, "" when it cannot be read. */
    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSubscriberId throws without the phone-state permission and may return null, as
            // with no SIM; both cases give "".
            String imsi = tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceId(Context context) {
        // Returned as the settings provider gives it, with no fallback.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
