/*
 * Tests of the VPN connection from tap to tunnel, covering MainActivity, the status notifications,
 * VpnStateService and CharonVpnService. They wait on the service state with Host.await, which
 * polls a condition up to a timeout and reports whether it was met. Notification 3051 is present
 * while connected and 3052 otherwise, and each action taps one of them. Gateway reports that reach
 * the server are read back in order from api.reports. Consent is granted either through
 * Host.grantVpnConsent on an activity, or beforehand with grantConsent for flows started from a
 * notification.
 */
package us.brarolio.speedvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import host.Host;
import host.ShadowTunBuilder;
import uc.vpn.pro.R;
import us.brarolio.speedvpn.logic.CharonVpnService;
import us.brarolio.speedvpn.logic.VpnStateService;
import us.brarolio.speedvpn.logic.VpnStateService.ErrorState;
import us.brarolio.speedvpn.logic.VpnStateService.State;
import us.brarolio.speedvpn.logic.imc.ImcState;
import us.brarolio.speedvpn.logic.imc.RemediationInstruction;
import us.brarolio.speedvpn.model.AppState;
import us.brarolio.speedvpn.ui.MainActivity;
import us.brarolio.speedvpn.ui.VpnDialogActivity;

public class VpnTest extends AppTestBase {

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    private String reports() {
        // Gives each report as gateway:status:code, joined with commas in arrival order. A
        // successful connect reads "<gateway>:0:0". The list is read while holding the api
        // object's monitor.
        synchronized (api) {
            return api.reports.stream().map(r -> r.get("gateway") + ":" + r.get("status") + ":" + r.get("code"))
                    .collect(Collectors.joining(","));
        }
    }

    private boolean reached(State state) throws Exception {
        // Waits up to 10000 ms and returns whether the state was reached, so a timeout fails the
        // assertTrue around it.
        return Host.await(() -> vpnState().getState() == state, 10000);
    }

    @Test
    public void connectShowsConnectedAndReports() throws Exception {
        MainActivity activity = startMain();
        activity.findViewById(R.id.btn_connect).performClick();
        Host.grantVpnConsent(activity);
        assertEquals("Connecting…", text(activity, R.id.txtStatus));
        assertTrue(reached(State.CONNECTED));
        Map<String, String> acquire = api.lastParams.get("/api/acquire.json");
        assertEquals(AppState.getInstance(app).getUsername(), acquire.get("username"));
        // No location is stored on a fresh install, so acquire carries none.
        assertNull(acquire.get("location"));
        // The profile's username comes from the acquire answer, not from the app's own username.
        assertEquals("vpnuser", vpnState().getProfile().getUsername());
        assertEquals("us", AppState.getInstance(app).getGeo());

        // The service is already CONNECTED, but the screen still reads "Connecting…" 4000 ms
        // later. It shows "Connected" only by 5100 ms.
        Host.run(4000);
        assertEquals("Connecting…", text(activity, R.id.txtStatus));
        Host.run(1100);
        assertEquals("Connected", text(activity, R.id.txtStatus));
        assertEquals("Disconnect", text(activity, R.id.btn_connect));
        Notification connected = notification(3051);
        assertEquals("VPN is connected", connected.extras.getString(Notification.EXTRA_TEXT));
        // While connected, notification 3051 cannot be cleared and notification 3052 is gone.
        assertTrue((connected.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertNull(notification(3052));
        Host.await(() -> !api.reports.isEmpty(), 3000);
        assertEquals(vpnState().getProfile().getGateway() + ":0:0", reports());
    }

    @Test
    public void disconnectButtonStopsTheTunnel() throws Exception {
        MainActivity activity = startMain();
        connect(activity);
        // The 5100 ms wait lets the screen reach the connected state before Disconnect is tapped.
        Host.run(5100);
        activity.findViewById(R.id.btn_connect).performClick();
        Host.run(100);
        assertTrue(reached(State.DISABLED));
        assertEquals("Not connected", text(activity, R.id.txtStatus));
        assertEquals("Connect", text(activity, R.id.btn_connect));
        // Disconnecting swaps the notifications: 3051 is removed and 3052 reports the idle state.
        assertNull(notification(3051));
        assertEquals("VPN is not connected", notification(3052).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void closedScreenNoLongerFollowsTheState() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Host.run(300);
        assertEquals("Not connected", text(screen.get(), R.id.txtStatus));
        // Once the screen is destroyed, a state change no longer updates its text. The
        // notification still follows the state.
        screen.pause().stop().destroy();
        vpnState().setState(State.CONNECTING);
        Host.run(300);
        assertEquals("Not connected", text(screen.get(), R.id.txtStatus));
        assertEquals("Connecting…", notification(3052).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void lookupErrorMovesToTheRelay() throws Exception {
        grantConsent();
        app.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit().putString("location", "lost").commit();
        tapNotificationAction(1);
        assertTrue(reached(State.CONNECTED));
        assertEquals("lost", api.lastParams.get("/api/acquire.json").get("location"));
        assertEquals("127.0.0.3", vpnState().getProfile().getGateway());
        assertEquals(ErrorState.NO_ERROR, vpnState().getErrorState());
    }

    @Test
    public void tunFailureOnEveryGatewayShowsOneError() throws Exception {
        // Every attempt to build the tunnel interface fails.
        ShadowTunBuilder.fail = true;
        MainActivity activity = startMain();
        activity.findViewById(R.id.btn_connect).performClick();
        Host.grantVpnConsent(activity);
        assertTrue(Host.await(() -> vpnState().getErrorState() == ErrorState.GENERIC_ERROR, 15000));
        Host.run(2000);
        // Three gateways, then the relay; one error is reported, for the relay.
        assertEquals("127.0.0.3", vpnState().getProfile().getGateway());
        assertEquals("Connection failed", text(activity, R.id.txtStatus));
        assertEquals("Could not create the VPN interface", ShadowToast.getTextOfLatestToast());
        // Only one report reaches the server, with status 1 and the ordinal of GENERIC_ERROR as
        // its code. The service ends up DISABLED.
        assertEquals("127.0.0.3:1:" + ErrorState.GENERIC_ERROR.ordinal(), reports());
        assertEquals(State.DISABLED, vpnState().getState());
    }

    @Test
    public void acquireFailureShowsErrorAndFetchesGateways() throws Exception {
        // The API URL points at port 1 on localhost, so acquire fails with ACQUIRE_FAIL.
        app.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit().putString("api_url", "http://127.0.0.1:1").commit();
        MainActivity activity = startMain();
        activity.findViewById(R.id.btn_connect).performClick();
        Host.grantVpnConsent(activity);
        assertTrue(Host.await(() -> vpnState().getErrorState() == ErrorState.ACQUIRE_FAIL, 10000));
        Host.run(500);
        assertEquals("Connection failed", text(activity, R.id.txtStatus));
        // The gateway hosts that are fetched afterwards are added to the base URLs on the failing
        // URL's port. This gives three entries, all ending in ":1".
        assertTrue(Host.await(() -> AppState.getInstance(app).getBaseUrl().size() == 3, 8000));
        assertEquals(Arrays.asList("http://127.0.0.1:1", "http://127.0.0.4:1", "http://127.0.0.5:1"),
                AppState.getInstance(app).getBaseUrl());
    }

    private void grantConsent() {
        // A null prepare result means consent was already given, so no consent dialog is needed.
        ShadowVpnService.setPrepareResult(null);
    }

    /** Taps action 0 (reconnect) or 1 (connect/disconnect) of the status notification. */
    private void tapNotificationAction(int index) throws Exception {
        // The notification is shown first so that one of the two ids exists. 3051 is used when
        // present, otherwise 3052.
        vpnState().showNotification();
        Notification n = notification(3051) != null ? notification(3051) : notification(3052);
        n.actions[index].actionIntent.send();
        Host.run(200);
    }

    @Test
    public void notificationActionsConnectReconnectAndDisconnect() throws Exception {
        grantConsent();
        tapNotificationAction(1);
        assertTrue(reached(State.CONNECTED));
        // Reconnect (action 0) is detected by a larger connection id, paired with being CONNECTED
        // again.
        long connection = vpnState().getConnectionID();

        tapNotificationAction(0);
        assertTrue(Host.await(() -> vpnState().getConnectionID() > connection
                && vpnState().getState() == State.CONNECTED, 10000));

        tapNotificationAction(1);
        assertTrue(reached(State.DISABLED));
    }

    @Test
    public void notificationActionWithoutConsentGoesThroughTheDialog() throws Exception {
        // Without earlier consent, the connect action opens VpnDialogActivity carrying the
        // connect-button action. The dialog stays open until consent is granted, then finishes and
        // the tunnel comes up.
        tapNotificationAction(1);
        VpnDialogActivity dialog = (VpnDialogActivity) Host.activities.get(0);
        assertEquals(VpnStateService.NOTIFY_ACTION_CONNECT_BTN, dialog.getIntent().getStringExtra(VpnStateService.NOTIFY_ACTION_KEY));
        assertFalse(dialog.isFinishing());
        Host.grantVpnConsent(dialog);
        assertTrue(dialog.isFinishing());
        assertTrue(reached(State.CONNECTED));
    }

    @Test
    public void smartRouteReplacesTheEngineRoutes() throws Exception {
        // Enabled: the init answer brings the routes, and the tunnel takes them.
        app.getSharedPreferences("smart_route", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        connect(startMain());
        assertEquals(Arrays.asList("192.0.2.0/24", "198.51.100.0/24"), ShadowTunBuilder.routes);
    }

    @Test
    public void ratePromptAfterConnectMarksRated() throws Exception {
        MainActivity activity = startMain();
        connect(activity);
        // About 2100 ms after connecting, the rate prompt appears. Its positive button opens the
        // store page and marks the app as rated.
        Host.run(2100);
        android.app.AlertDialog rate = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you like this app? Please rate it.", shadowOf(rate).getMessage().toString());
        rate.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals("market://details?id=uc.vpn.pro", Host.outside.get(Host.outside.size() - 1).getDataString());
        assertTrue(AppState.getInstance(app).isRated());
    }

    @Test
    public void switchFromMobileToWifiWhileConnectedWarns() throws Exception {
        connect(startMain());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi becomes the active network and a connectivity broadcast is sent while connected,
        // which brings up the warning toast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Host.run(100);
        assertEquals("Network changed to Wi-Fi, reconnect if the VPN stops working", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imcStateAndRemediationReachTheStateService() throws Exception {
        grantConsent();
        tapNotificationAction(1);
        assertTrue(reached(State.CONNECTED));
        CharonVpnService charon = Host.service(CharonVpnService.class);
        // The value 42 does not move the state away from the one set by 2, which reads BLOCK.
        // fromValue gives null for an unknown value such as -1.
        charon.updateImcState(2);
        charon.updateImcState(42);
        charon.addRemediationInstruction("<remediationinstructions><instruction><title>Update</title>"
                + "<item>a</item></instruction><instruction><title>Firewall</title></instruction></remediationinstructions>");
        // Together, the full and the truncated XML yield three instructions. fromXml returns an
        // empty list for text that is not XML.
        charon.addRemediationInstruction("<remediationinstructions><instruction>");
        Host.run(100);
        assertEquals(ImcState.BLOCK, vpnState().getImcState());
        assertEquals(3, vpnState().getRemediationInstructions().size());
        assertNull(ImcState.fromValue(-1));
        assertTrue(RemediationInstruction.fromXml("not xml").isEmpty());
    }
}
