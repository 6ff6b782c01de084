/*
 * Singleton per application context over the "app_state" preferences. Getters read straight from
 * the preferences with a fallback, either a string resource for the API and fetch settings or a
 * fixed default, and setters write with apply, which returns at once and commits in the
 * background. getBaseUrl joins the configured API URL with the stored gateway hosts minus the
 * stored failed URLs, giving the list NetworkClient tries in order.
 */
package us.brarolio.speedvpn.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import uc.vpn.pro.R;

/**
 * The app's own state, kept in its SharedPreferences: the API settings, the VPN user, the geo and
 * gateway hosts, the ad flags and the rate prompt. The upgrade notice and the promo of the last
 * init answer are kept in memory.
 */
public class AppState {
    /**
     * Replaced when a different application context is passed, so one instance is kept per
     * application context.
     */
    private static AppState instance;

    private final Context context;
    private final SharedPreferences prefs;
    private VersionInfo versionInfo;
    private PromoBanner promoBanner;

    private AppState(Context context) {
        // Only the application context is kept, so the singleton never holds an activity alive.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("app_state", Context.MODE_PRIVATE);
    }

    public static synchronized AppState getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppState(context);
        }
        return instance;
    }

    /** The configured API URL first, then each stored gateway host that has not failed. */
    public List<String> getBaseUrl() {
        // A stored api_url wins over the string resource default.
        String apiUrl = prefs.getString("api_url", context.getString(R.string.api_url));
        List<String> urls = new ArrayList<>();
        urls.add(apiUrl);
        Uri uri = Uri.parse(apiUrl);
        List<String> failed = list("failed_hosts");
        for (String host : list("gateway_hosts")) {
            String url = uri.getScheme() + "://" + host + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
            if (!failed.contains(url) && !urls.contains(url)) {
                urls.add(url);
            }
        }
        return urls;
    }

    public String getFetchServer() {
        return prefs.getString("fetch_server", context.getString(R.string.fetch_server));
    }

    /**
     * Reads a comma-joined string written by setGatewayHosts or setFailedUrls; "" gives an empty
     * list, and a non-empty value gives the fixed-size list of Arrays.asList.
     */
    private List<String> list(String key) {
        String value = prefs.getString(key, "");
        return value.length() == 0 ? new ArrayList<String>() : Arrays.asList(value.split(","));
    }

    public void setGatewayHosts(List<String> hosts) {
        prefs.edit().putString("gateway_hosts", TextUtils.join(",", hosts)).apply();
    }

    /**
     * Replaces the whole stored failed list rather than adding to it.
     */
    public void setFailedUrls(List<String> urls) {
        prefs.edit().putString("failed_hosts", TextUtils.join(",", urls)).apply();
    }

    /** A random id made on first use and kept. */
    public synchronized String getUsername() {
        String username = prefs.getString("username", null);
        if (username == null) {
            username = UUID.randomUUID().toString();
            prefs.edit().putString("username", username).apply();
        }
        return username;
    }

    /**
     * Null until setUser has stored a VPN username; a missing password then reads as "".
     */
    public UserVo getUser() {
        String name = prefs.getString("vpn_username", null);
        return name == null ? null : new UserVo(name, prefs.getString("vpn_password", ""));
    }

    public void setUser(UserVo user) {
        // A null user leaves the stored account unchanged.
        if (user != null) {
            prefs.edit().putString("vpn_username", user.getUsername()).putString("vpn_password", user.getPassword()).apply();
        }
    }

    public double getLongitude() {
        // Kept as a string to hold the full double; the default "0" gives 0.0, and a stored value
        // that is not a number makes parseDouble throw.
        return Double.parseDouble(prefs.getString("longitude", "0"));
    }

    public void setLongitude(double longitude) {
        prefs.edit().putString("longitude", String.valueOf(longitude)).apply();
    }

    public double getLatitude() {
        return Double.parseDouble(prefs.getString("latitude", "0"));
    }

    public void setLatitude(double latitude) {
        prefs.edit().putString("latitude", String.valueOf(latitude)).apply();
    }

    public String getGeo() {
        return prefs.getString("geo", "");
    }

    public void setGeo(String geo) {
        // null is stored as "", so getGeo never returns null.
        prefs.edit().putString("geo", geo == null ? "" : geo).apply();
    }

    /** The location to reconnect to: "all" unless one is stored. */
    public String getLocation() {
        return prefs.getString("location", "all");
    }

    /** The location's display name, null for "all". */
    public String getLocationName() {
        String location = getLocation();
        return "all".equals(location) ? null : location;
    }

    public long getLastInitTime() {
        return prefs.getLong("last_init_time", 0L);
    }

    public void setLastInitTime(long time) {
        prefs.edit().putLong("last_init_time", time).apply();
    }

    public void setUpdateUrl(String url) {
        prefs.edit().putString("update_url", url).apply();
    }

    public void setDownloadUrl(String url) {
        prefs.edit().putString("download_url", url).apply();
    }

    public void setSupportUrl(String url) {
        prefs.edit().putString("support_url", url).apply();
    }

    public void setSessionToken(String token) {
        prefs.edit().putString("session_token", token).apply();
    }

    /**
     * All five flags are written in one edit, so they change together.
     */
    public void setAdFlags(boolean open, boolean quit, boolean nativeTop, boolean nativeBottom,
                           boolean nativeMain) {
        prefs.edit().putBoolean("ad_open", open).putBoolean("ad_quit", quit)
                .putBoolean("ad_native_top", nativeTop).putBoolean("ad_native_bottom", nativeBottom)
                .putBoolean("ad_native_main", nativeMain).apply();
    }

    public boolean isOpenAdEnabled() {
        // Each ad flag reads as true until setAdFlags has stored it.
        return prefs.getBoolean("ad_open", true);
    }

    public boolean isQuitAdEnabled() {
        return prefs.getBoolean("ad_quit", true);
    }

    public boolean isNativeTopEnabled() {
        return prefs.getBoolean("ad_native_top", true);
    }

    public boolean isNativeBottomEnabled() {
        return prefs.getBoolean("ad_native_bottom", true);
    }

    public boolean isNativeMainEnabled() {
        return prefs.getBoolean("ad_native_main", true);
    }

    public int getRateCounter() {
        return prefs.getInt("rate_counter", 0);
    }

    public boolean isRated() {
        return prefs.getBoolean("rated", false);
    }

    public void markRated() {
        prefs.edit().putBoolean("rated", true).apply();
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(VersionInfo versionInfo) {
        // Only a field, so it is null again after a process restart until set anew; the same holds
        // for the promo banner.
        this.versionInfo = versionInfo;
    }

    public PromoBanner getPromoBanner() {
        return promoBanner;
    }

    public void setPromoBanner(PromoBanner promoBanner) {
        this.promoBanner = promoBanner;
    }
}
