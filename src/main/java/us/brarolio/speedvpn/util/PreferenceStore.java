/*
 * Singleton per application context over the "smart_route" preferences. applyServerConfig stores
 * the comma-joined route list and its time stamp from an init answer, getRoutes splits that list
 * back into Route objects, and isSmartRouteActive needs both the user's toggle and a stored list.
 * The toggle is kept apart: when the server stops offering routes the list is cleared but the
 * toggle stays as it was.
 */
package us.brarolio.speedvpn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import us.brarolio.speedvpn.model.ServerConfig;

/** Smart route settings: the menu toggle and the route list the server sent, with its stamp. */
public class PreferenceStore {
    private static PreferenceStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    /** One route: an address and its prefix length. */
    public static class Route {
        public final String address;
        public final int prefixLength;

        Route(String address, int prefixLength) {
            this.address = address;
            this.prefixLength = prefixLength;
        }
    }

    private PreferenceStore(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("smart_route", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    public boolean isSmartRouteEnabled() {
        // Off until the user turns it on.
        return prefs.getBoolean("enabled", false);
    }

    public void setSmartRouteEnabled(boolean enabled) {
        prefs.edit().putBoolean("enabled", enabled).apply();
    }

    /** Enabled and a route list is stored. */
    public boolean isSmartRouteActive() {
        return isSmartRouteEnabled() && prefs.getString("routes", "").length() > 0;
    }

    public long getSmartRouteTime() {
        // 0 when no list is stored, as after the server disabled smart route.
        return prefs.getLong("time", 0L);
    }

    /** Drops the routes when the server no longer offers them, stores newer ones it sent. */
    public void applyServerConfig(ServerConfig config) {
        if (config == null) {
            return;
        }
        // A disabled config clears both routes and stamp; an enabled one with an empty list keeps
        // what is stored, and a null config changes nothing.
        if (!config.isEnabled()) {
            prefs.edit().remove("routes").remove("time").apply();
        } else if (config.getRoutes().size() > 0) {
            prefs.edit().putString("routes", TextUtils.join(",", config.getRoutes()))
                    .putLong("time", config.getTime()).apply();
        }
    }

    public List<Route> getRoutes() {
        List<Route> routes = new ArrayList<>();
        // An empty store splits into one "" entry, which has no slash and adds nothing; an entry
        // such as "a/24" gives address "a" and prefix length 24.
        for (String item : prefs.getString("routes", "").split(",")) {
            int slash = item.indexOf('/');
            // slash > 0 skips entries with no slash or an empty address; a prefix that is not a
            // number makes parseInt throw.
            if (slash > 0) {
                routes.add(new Route(item.substring(0, slash), Integer.parseInt(item.substring(slash + 1))));
            }
        }
        return routes;
    }
}
