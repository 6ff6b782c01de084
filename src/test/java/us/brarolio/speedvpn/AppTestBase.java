package us.brarolio.speedvpn;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.ApiServer;
import host.FetchServer;
import host.Host;
import uc.vpn.pro.R;
import us.brarolio.speedvpn.logic.VpnStateService;
import us.brarolio.speedvpn.ui.MainActivity;

/** Starts the stand-in servers and a new device pointed at them, as the start command does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer api;
    protected Application app;

    @Before
    public void boot() throws Exception {
        api = ApiServer.start();
        FetchServer.start();
        app = Host.boot();
        app.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit()
                .putString("api_url", api.url()).putString("fetch_server", "127.0.0.1").commit();
    }

    /** The launcher starts the app; it waits out the loading screen and taps Continue. */
    protected MainActivity startMain() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Host.launch(MainActivity.class, launcher);
        Host.run(6500);
        activity.findViewById(R.id.btnContinue).performClick();
        Host.run(300);
        return activity;
    }

    protected VpnStateService vpnState() {
        return Host.service(VpnStateService.class);
    }

    /** Taps Connect, grants VPN consent and waits for the tunnel. */
    protected void connect(MainActivity activity) throws Exception {
        activity.findViewById(R.id.btn_connect).performClick();
        Host.grantVpnConsent(activity);
        Host.await(() -> vpnState().getState() == VpnStateService.State.CONNECTED, 10000);
    }
}
