package us.brarolio.speedvpn.c;

import android.util.Log;

/** Debug log. */
public class f {
    public static void a(String message) {
        Log.d("speedvpn", message);
    }
}
