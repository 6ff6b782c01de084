// The start: runs the stand-in API and fetch servers and starts the app under Robolectric as
// Android would (LinkApplication, then MainActivity from the launcher intent, services through
// Host), lets its timers run, taps through Continue, Connect (granting VPN consent) and
// Disconnect, prints what the screen shows at each step and saves target/screen.png.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import uc.vpn.pro.R;
import us.brarolio.speedvpn.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer api = ApiServer.start();
        FetchServer.start();
        Context app = Host.boot();
        app.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit()
                .putString("api_url", api.url()).putString("fetch_server", "127.0.0.1").commit();
        System.out.println("settings: api_url=" + api.url() + " fetch_server=127.0.0.1");

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Host.launch(MainActivity.class, launcher);
        show(activity, "started");
        Host.run(6500);
        show(activity, "after 6.5 s");
        tap(activity, R.id.btnContinue);
        show(activity, "after Continue");
        tap(activity, R.id.btn_connect);
        Host.grantVpnConsent(activity);
        Host.run(8000);
        show(activity, "after Connect and VPN consent, 8 s");
        save(activity, "target/screen.png");
        tap(activity, R.id.btn_connect);
        Host.run(3000);
        show(activity, "after Disconnect");
    }

    private static void tap(Activity activity, int id) throws Exception {
        View view = activity.findViewById(id);
        System.out.println("tap: " + ((TextView) view).getText());
        view.performClick();
        Host.run(1000);
    }

    private static void show(Activity activity, String when) {
        System.out.println("== screen " + when + " ==");
        texts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            texts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  latest toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
            System.out.println("  notification: " + n.getNotification().extras.get("android.title")
                    + " / " + n.getNotification().extras.get("android.text"));
        }
    }

    private static void texts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
