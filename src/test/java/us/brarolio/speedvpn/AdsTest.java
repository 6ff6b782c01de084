/*
 * Robolectric tests of the app's ads, analytics tracker and share promo, run against the API
 * server that AppTestBase points the app at, with Host.run advancing the app's scheduled work.
 * Some tests write app_state flags (ad_open, ad_native_*, ad_quit) before launch, together with
 * last_init_time set to now. The API tests show that a start within a day of last_init_time asks
 * for no init config, so these stored flags stay in force. Ads are checked through what the screen
 * shows: the texts of visible containers, and the dialog that is currently showing.
 */
package us.brarolio.speedvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.mopub.superad.FacebookNativeView;
import com.mopub.superad.NativeHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import uc.vpn.pro.R;
import us.brarolio.speedvpn.ui.LinkApplication;
import us.brarolio.speedvpn.ui.MainActivity;

public class AdsTest extends AppTestBase {

    /** The texts a container shows, or "" when it is hidden. */
    private static String shown(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        // The instanceof test in the loop condition ends the loop at once for a view that is
        // neither a TextView nor a ViewGroup, so such a view yields "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed still counts as the latest one, so it is
        // filtered out here. A null result therefore means no dialog is on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void analyticsTrackerIsCreated() {
        assertEquals("UA-00000000-1", LinkApplication.tracker.getTrackingId());
        assertEquals(1800, GoogleAnalytics.getInstance(app).getLocalDispatchPeriod());
    }

    @Test
    public void nativeAdsFillTheirContainers() throws Exception {
        // Starts through the launcher intent, as a user would, rather than with the null intent
        // that the later tests use.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Host.launch(MainActivity.class, launcher);
        // After 100 ms the top and bottom slots already show their ads, but the main slot has no
        // children yet.
        Host.run(100);
        assertTrue(shown(activity.findViewById(R.id.nativeInitTopView)).contains("mopub-native-top"));
        assertTrue(shown(activity.findViewById(R.id.nativeInitBottomView)).contains("admob-native-bottom-1"));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.nativeMainView)).getChildCount());
        // The main slot fills only after a further 4000 ms.
        Host.run(4000);
        assertTrue(shown(activity.findViewById(R.id.nativeMainView)).contains("admob-native-main-1"));
    }

    @Test
    public void flagsOffRequestNoAds() throws Exception {
        // All four ad flags are stored as off. last_init_time set to now keeps this start from
        // fetching an init answer that could switch them back on.
        app.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit().putBoolean("ad_open", false)
                .putBoolean("ad_native_top", false).putBoolean("ad_native_bottom", false)
                .putBoolean("ad_native_main", false).putLong("last_init_time", System.currentTimeMillis()).commit();
        MainActivity activity = startMain();
        assertEquals("", shown(activity.findViewById(R.id.nativeInitTopView)));
        assertEquals("", shown(activity.findViewById(R.id.nativeInitBottomView)));
        assertEquals("", shown(activity.findViewById(R.id.nativeMainView)));
        assertEquals(null, openDialog());
    }

    @Test
    public void failingUnitsHandOnInOrder() throws Exception {
        MainActivity activity = Host.launch(MainActivity.class, null);
        LinearLayout container = new LinearLayout(activity);
        NativeHelper helper = new NativeHelper(activity, container);
        // Units with an empty id are passed over. The helper therefore falls through setAdmob1 and
        // setMopub to the Facebook unit, which fills the container, and setAdmob2 is never shown.
        helper.setAdmob1("", 3);
        helper.setMopub("", 3);
        helper.setFacebook("facebook-unit", 3);
        helper.setAdmob2("admob-unit", 3);
        helper.load();
        Host.run(100);
        assertEquals("Facebook ad|Placeholder ad for facebook-unit|Learn more|", shown(container));

        // A new helper reuses the same container. The size argument given with setMopub decides
        // whether the main image is visible: 3 shows it, 2 makes it GONE.
        helper = new NativeHelper(activity, container);
        helper.setMopub("mopub-unit", 3);
        helper.load();
        Host.run(100);
        // MoPub's size 3 shows its main image.
        assertEquals(View.VISIBLE, container.findViewById(R.id.native_ad_main_image).getVisibility());
        helper = new NativeHelper(activity, container);
        helper.setMopub("mopub-unit", 2);
        helper.load();
        Host.run(100);
        assertEquals(View.GONE, container.findViewById(R.id.native_ad_main_image).getVisibility());

        // The container starts out GONE. When every unit has an empty id, nothing is added to it
        // and it stays GONE.
        LinearLayout empty = new LinearLayout(activity);
        empty.setVisibility(View.GONE);
        helper = new NativeHelper(activity, empty);
        helper.setAdmob1("", 3);
        helper.setMopub("", 2);
        helper.setFacebook("", 2);
        helper.setAdmob2("", 3);
        helper.load();
        Host.run(100);
        assertEquals(0, empty.getChildCount());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void staleFacebookCallbackIsIgnored() throws Exception {
        MainActivity activity = Host.launch(MainActivity.class, null);
        LinearLayout container = new LinearLayout(activity);
        FacebookNativeView view = new FacebookNativeView(activity, container, "facebook-unit", 2);
        // Two load calls on one view still add a single child to the container, and the view
        // reports itself loaded.
        view.load();
        view.load();
        Host.run(100);
        assertEquals(1, container.getChildCount());
        assertTrue(view.isLoaded());
    }

    @Test
    public void openInterstitialShowsOnceAfterContinue() throws Exception {
        MainActivity activity = startMain();
        Dialog ad = openDialog();
        assertEquals("Interstitial ad mopub-full-open", shadowOf((AlertDialog) ad).getMessage().toString());
        // After the open interstitial is dismissed, 30000 ms pass with no second dialog, and the
        // activity keeps running.
        ad.dismiss();
        Host.run(30000);
        assertEquals(null, openDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backStopsTheOpenInterstitialPoller() throws Exception {
        // With ad_quit off, back is pressed after the 6500 ms loading wait but before Continue is
        // tapped. Continue then brings up no interstitial.
        app.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit().putBoolean("ad_quit", false)
                .putLong("last_init_time", System.currentTimeMillis()).commit();
        MainActivity activity = Host.launch(MainActivity.class, null);
        Host.run(6500);
        activity.onBackPressed();
        activity.findViewById(R.id.btnContinue).performClick();
        Host.run(1000);
        assertEquals(null, openDialog());
    }

    @Test
    public void quitInterstitialShowsOnFirstBackAndClosingFinishes() throws Exception {
        MainActivity activity = startMain();
        openDialog().dismiss();
        // The first back press shows the quit interstitial instead of leaving. Dismissing that ad
        // is what finishes the activity.
        activity.onBackPressed();
        assertEquals("Interstitial ad mopub-full-quit", shadowOf((AlertDialog) openDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
        openDialog().dismiss();
        Host.run(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutReadyQuitAdGoesBackAtOnce() throws Exception {
        // With ad_quit off there is no quit ad to show, so a single back press finishes the
        // activity.
        app.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit().putBoolean("ad_quit", false)
                .putLong("last_init_time", System.currentTimeMillis()).commit();
        MainActivity activity = startMain();
        openDialog().dismiss();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharePromoOpensTheShareDialog() throws Exception {
        // With no version entry served there is no upgrade banner, so txtActivity carries the
        // promo. The share dialog's message joins the text, the link and the image URL with
        // newlines.
        api.data.remove("version");
        MainActivity activity = startMain();
        openDialog().dismiss();
        activity.findViewById(R.id.txtActivity).performClick();
        AlertDialog share = (AlertDialog) openDialog();
        assertEquals("Speed VPN", shadowOf(share).getTitle().toString());
        assertEquals("Fast and free VPN\nhttps://speedvpn.example/\nhttps://speedvpn.example/promo.png",
                shadowOf(share).getMessage().toString());
    }
}
