/*
 * Tests of the app's exchanges with the API server. The server keeps the requested paths in
 * api.requests, the last parameters for each path in api.lastParams, and serves the JSON in
 * api.data, which the tests edit before a start. They cover how the init answer is stored and
 * refreshed at most once a day, and what is kept when it is rejected. They also cover falling back
 * from a failing API URL to gateway hosts, choosing between the upgrade banner and the promo, the
 * smart route toggle and its routes, and which location is sent with acquire. Several tests reset
 * last_init_time to 0 so that the next start fetches init again and picks up the edited data.
 */
package us.brarolio.speedvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import host.Host;
import uc.vpn.pro.R;
import us.brarolio.speedvpn.model.AppState;
import us.brarolio.speedvpn.ui.MainActivity;

public class ApiTest extends AppTestBase {

    private SharedPreferences state() {
        return app.getSharedPreferences("app_state", Context.MODE_PRIVATE);
    }

    private long initCalls() {
        // Counts only the init path among all recorded requests, so acquire and other calls do not
        // affect the count.
        return api.requests.stream().filter("/api/init.json"::equals).count();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void initConfigIsStoredAndAskedOnceADay() throws Exception {
        // adQuit is served as false so that the stored flag can be seen to follow the init answer.
        api.data.getJSONObject("init").put("adQuit", false);
        startMain();
        assertEquals(1, initCalls());
        // Smart route is off on a fresh install, so tsEnable is sent as "false".
        assertEquals("false", api.lastParams.get("/api/init.json").get("tsEnable"));
        assertEquals("1", api.lastParams.get("/api/init.json").get("version"));
        String username = AppState.getInstance(app).getUsername();
        assertEquals("session-" + username, state().getString("session_token", null));
        assertEquals("https://speedvpn.example/support", state().getString("support_url", null));
        assertFalse(AppState.getInstance(app).isQuitAdEnabled());
        assertTrue(AppState.getInstance(app).getLastInitTime() > 0);

        startMain();
        assertEquals(1, initCalls());

        // A stamp exactly 24 hours old is already due, so the third start requests init a second
        // time.
        state().edit().putLong("last_init_time", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
        startMain();
        assertEquals(2, initCalls());
    }

    @Test
    public void unsuccessfulInitStoresNothing() throws Exception {
        // Once the server's secret no longer matches, the init request is still made but nothing
        // from it is kept. last_init_time stays 0, there is no session token, and the open ad
        // stays enabled even though adOpen is served as false.
        api.data.put("secret", "another secret");
        api.data.getJSONObject("init").put("adOpen", false);
        startMain();
        assertEquals(1, initCalls());
        assertEquals(0, AppState.getInstance(app).getLastInitTime());
        assertNull(state().getString("session_token", null));
        assertTrue(AppState.getInstance(app).isOpenAdEnabled());
    }

    @Test
    public void failedApiUrlFallsBackToGatewaysAndIsSkippedNextTime() throws Exception {
        String port = api.url().substring(api.url().lastIndexOf(':'));
        String broken = "http://127.0.0.2" + port;
        state().edit().putString("api_url", broken).putString("gateway_hosts", "127.0.0.3,127.0.0.1").commit();
        connect(startMain());
        assertTrue(api.requests.contains("/api/acquire.json"));
        // The acquired gateways replace the stored hosts; the URLs that failed are kept.
        assertEquals("127.0.0.1,127.0.0.2,unknown-gateway.invalid", state().getString("gateway_hosts", ""));
        // Failed URLs are recorded in the order they failed: first the stored api_url, then the
        // gateway 127.0.0.3.
        assertEquals(broken + ",http://127.0.0.3" + port, state().getString("failed_hosts", ""));
        assertEquals(Arrays.asList(broken, "http://127.0.0.1" + port, "http://unknown-gateway.invalid" + port),
                AppState.getInstance(app).getBaseUrl());
    }

    @Test
    public void newerVersionShowsUpgradeElsePromo() throws Exception {
        MainActivity activity = startMain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.versionWrapper).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.activityWrapper).getVisibility());
        assertEquals("Version 1.1 is available", text(activity, R.id.txtVersion));
        activity.findViewById(R.id.btnUpgrade).performClick();
        Host.run(100);
        // Host.outside holds the intents that leave the app. Here it is the view of the APK
        // download URL.
        assertEquals("https://speedvpn.example/download/speedvpn-1.1.apk", Host.outside.get(0).getDataString());

        // Not newer than the app: the promo shows instead.
        api.data.getJSONObject("version").put("code", 1);
        api.data.getJSONObject("promo").put("actionType", "view");
        // With actionType "view", tapping the promo opens its link with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, clickPromo().getAction());

        api.data.getJSONObject("promo").put("actionType", "share_intent_2");
        // With "share_intent_2", tapping opens a chooser that wraps an intent whose EXTRA_TEXT is
        // the promo text.
        Intent chooser = clickPromo();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Fast and free VPN", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));

        api.data.getJSONObject("promo").put("actionType", "view").put("linkUrl", "");
        // An empty linkUrl with the "view" action starts no intent, so clickPromo returns null.
        assertNull(clickPromo());
    }

    /** A new start a day later; taps the promo and gives the intent it started, if any. */
    private Intent clickPromo() throws Exception {
        // last_init_time set to 0 makes the start fetch init again, so the edited promo data is
        // served. Clearing Host.outside leaves only the intent from this tap.
        state().edit().putLong("last_init_time", 0).commit();
        Host.outside.clear();
        MainActivity activity = startMain();
        assertEquals(View.GONE, activity.findViewById(R.id.versionWrapper).getVisibility());
        assertEquals("Share Speed VPN with friends", text(activity, R.id.txtActivity));
        activity.findViewById(R.id.txtActivity).performClick();
        Host.run(100);
        return Host.outside.isEmpty() ? null : Host.outside.get(0);
    }

    @Test
    public void smartRouteMenuAndRoutesFromServer() throws Exception {
        MainActivity activity = startMain();
        assertEquals("Smart route: off", text(activity, R.id.txtRouteStatus));
        assertEquals("Enable smart route", shadowOf(activity).getOptionsMenu()
                .findItem(R.id.action_smart_route).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_smart_route);
        Host.run(100);
        // Enabled, but no route list yet.
        assertEquals("Smart route: off", text(activity, R.id.txtRouteStatus));
        assertEquals("Disable smart route", shadowOf(activity).getOptionsMenu()
                .findItem(R.id.action_smart_route).getTitle().toString());

        state().edit().putLong("last_init_time", 0).commit();
        activity = startMain();
        // After the toggle, init is asked with tsEnable "true". The answer's routes and their
        // stamp are stored in the smart_route preferences.
        assertEquals("true", api.lastParams.get("/api/init.json").get("tsEnable"));
        assertEquals("Smart route: on", text(activity, R.id.txtRouteStatus));
        SharedPreferences routes = app.getSharedPreferences("smart_route", Context.MODE_PRIVATE);
        assertEquals(1765000000L, routes.getLong("time", 0));

        // The stored stamp is current: the server sends no routes and the stored ones stay.
        state().edit().putLong("last_init_time", 0).commit();
        activity = startMain();
        // The stored stamp is sent back as tsTime.
        assertEquals("1765000000", api.lastParams.get("/api/init.json").get("tsTime"));
        assertEquals("192.0.2.0/24,198.51.100.0/24", routes.getString("routes", ""));
        shadowOf(activity).clickMenuItem(R.id.action_smart_route);
        assertEquals("Smart route: off", text(activity, R.id.txtRouteStatus));
    }

    @Test
    public void mostAccurateLocationIsSentWithAcquire() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS fix reports accuracy 150 and the network fix reports 20. The smaller accuracy
        // value wins, so the network fix's latitude 11.25 and longitude 21.75 are sent.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(150, 10.5, 20.5));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(20, 11.25, 21.75));
        connect(startMain());
        assertEquals("21.75", api.lastParams.get("/api/acquire.json").get("longitude"));
        assertEquals("11.25", api.lastParams.get("/api/acquire.json").get("latitude"));
    }

    private static Location location(float accuracy, double latitude, double longitude) {
        Location location = new Location("test");
        location.setAccuracy(accuracy);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
