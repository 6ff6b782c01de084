/*
 * Runs the app's main screen. It opens on a loading spinner that gives way to a Continue button
 * after six seconds, then shows the connect panel with promo, route status and ads. onCreate
 * starts and binds VpnStateService; once bound, the activity registers stateListener, redraws the
 * button from the service state and, when the service reports DISABLED, requests the init config
 * whose callback fills AppState and PreferenceStore. Pressing connect asks Android for VPN
 * permission and, once it is granted, starts CharonVpnService; later state changes come back
 * through the listener into updateState. Delayed tasks on handler and the interstitial poller on
 * pollHandler run on the main thread, and onDestroy clears both.
 */
package us.brarolio.speedvpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.superad.NativeHelper;

import java.util.Calendar;
import java.util.List;

import uc.vpn.pro.R;

import us.brarolio.speedvpn.api.ApiCallback;
import us.brarolio.speedvpn.api.ApiRequest;
import us.brarolio.speedvpn.api.ApiResponse;
import us.brarolio.speedvpn.api.NetworkClient;
import us.brarolio.speedvpn.util.AppUtils;
import us.brarolio.speedvpn.util.PreferenceStore;
import us.brarolio.speedvpn.logic.CharonVpnService;
import us.brarolio.speedvpn.logic.VpnStateService;
import us.brarolio.speedvpn.model.AppState;
import us.brarolio.speedvpn.model.InitResponse;
import us.brarolio.speedvpn.model.PromoBanner;
import us.brarolio.speedvpn.model.ServerConfig;
import us.brarolio.speedvpn.model.VersionInfo;

public class MainActivity extends Activity {

    private AppState appState;
    private PreferenceStore settings;

    private ViewGroup loadingWrapper;
    private ViewGroup nativeTopContainer;
    private ViewGroup nativeBottomContainer;
    private ViewGroup nativeMainContainer;
    private ProgressBar loadingProgress;
    private ViewGroup continueWrapper;
    private Button continueButton;
    private ViewGroup mainViewWrapper;
    private TextView routeStatusText;
    private TextView statusText;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private Button connectButton;

    /**
     * Null before the bind completes and again after onServiceDisconnected; showError, disconnect
     * and the init callback check it before use.
     */
    private VpnStateService vpnService;
    private MoPubInterstitial openInterstitial;
    private MoPubInterstitial quitInterstitial;

    /**
     * Set by the first back press and reset only in onCreate. It also stops the open-ad poller, so
     * no open ad appears once the user is leaving.
     */
    private boolean backPressed = false;
    /**
     * True between onResume and onPause; the poller and the rate dialog act only while it is true,
     * so neither shows while the activity is in the background.
     */
    private boolean resumed = false;
    private Handler handler;
    private Handler pollHandler;
    private AlertDialog rateDialog;
    /**
     * Lets the anonymous listeners and runnables below pass the activity where their own this
     * would be the inner object.
     */
    private MainActivity activity = this;

    // Retries showing the open interstitial every 200 ms, at most 120 times.
    private class InterstitialPoller implements Runnable {

        /**
         * Counts failed tries for this poller instance only. pollInterstitial posts a fresh
         * instance, so the count restarts at zero; 120 tries at 200 ms give about 24 seconds of
         * polling.
         */
        private int attempts;

        @Override
        public void run() {
            // After a back press the poller ends without rescheduling itself.
            if (!backPressed) {
                if (!tryShowInterstitial()) {
                    attempts++;
                    if (attempts < 120) {
                        pollHandler.postDelayed(this, 200);
                    }
                }
            }
        }

        /**
         * Succeeds only when the activity is in the foreground and the ad has finished loading;
         * show()'s own result decides, so a show that fails keeps the poll going.
         */
        private boolean tryShowInterstitial() {
            if (resumed) {
                if (openInterstitial.isReady()) {
                    return openInterstitial.show();
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

    }

    public MainActivity()
    {
        // A no-argument Handler binds to the looper of the constructing thread, here the main
        // thread, so runnables posted to either handler may touch views.
        this.pollHandler = new Handler();
        this.handler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main2);

        backPressed = false;
        resumed = false;

        appState = AppState.getInstance(this);
        settings = PreferenceStore.getInstance(this);

        initFacebook();

        loadingWrapper = findViewById(R.id.loadingWrapper);
        nativeTopContainer = findViewById(R.id.nativeInitTopView);
        nativeBottomContainer = findViewById(R.id.nativeInitBottomView);
        nativeMainContainer = findViewById(R.id.nativeMainView);
        loadingProgress = findViewById(R.id.loading);
        continueWrapper = findViewById(R.id.continueWrapper);
        continueButton = findViewById(R.id.btnContinue);
        // Continue reveals the main screen: first the upgrade or promo panel, then the main view,
        // which starts the open-ad poller when that ad is enabled, then the route label.
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPromo();
                showMain();
                updateRouteStatus();
            }
        });
        mainViewWrapper = findViewById(R.id.mainViewWrapper);
        routeStatusText = findViewById(R.id.txtRouteStatus);
        connectButton = findViewById(R.id.btn_connect);
        statusText = findViewById(R.id.txtStatus);

        showLoading();

        // The spinner always gives way to the Continue button after 6 seconds; only onDestroy
        // cancels this timer.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showContinue();
            }
        }, 6000);

        Context context = getApplicationContext();
        Intent serviceIntent = new Intent(context, VpnStateService.class);
        // startService keeps the service running on its own, while bindService delivers its binder
        // to serviceConnection; both use the application context, and onDestroy unbinds through
        // the same context.
        serviceIntent.putExtra(VpnStateService.INIT_SHOW_NOTIFY, true);
        context.startService(serviceIntent);
        context.bindService(new Intent(context, VpnStateService.class),
                serviceConnection, BIND_AUTO_CREATE);

        // Stores the best last-known fix in AppState; when no enabled provider has a cached fix,
        // nothing is stored.
        updateLocation();

        loadAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onBackPressed() {
        // The second press always takes the default back action. On the first press the quit ad is
        // shown if it has loaded, and dismissing it finishes the activity; if it is not ready or
        // show() fails, the default action runs at once.
        if (backPressed) {
            super.onBackPressed();
        } else {
            backPressed = true;
            boolean showing = false;
            if (quitInterstitial != null && quitInterstitial.isReady()) {
                quitInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {

                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

                    }

                    @Override
                    public void onInterstitialShown(MoPubInterstitial interstitial) {

                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial interstitial) {

                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                        finish();
                    }
                });
                showing = quitInterstitial.show();
            }
            if (!showing) {
                super.onBackPressed();
            }
        }
    }

    private void initFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());

        // onActivityResult hands every result to this manager before its own request-code check.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
    }

    private void sharePromo(PromoBanner promo) {
        // When the dialog cannot show link content, sharing does nothing.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle(promo.getTitle())
                    .setImageUrl(Uri.parse(promo.getImageUrl()))
                    .setContentUrl(Uri.parse(promo.getLinkUrl()))
                    .setContentDescription(promo.getDescription())
                    .build();
            shareDialog.show(content);
        }
    }

    /**
     * Both interstitials are always constructed, because onDestroy destroys them unconditionally,
     * but each loads only when AppState enables it. Loading is staggered: the open ad and the top
     * and bottom natives start at once, the main native after 4 s, and the quit ad after 5 s.
     */
    private void loadAds() {
        openInterstitial = new MoPubInterstitial(this, getString(R.string.mopub_full_open));
        quitInterstitial = new MoPubInterstitial(this, getString(R.string.mopub_full_quit));

        if (appState.isOpenAdEnabled()) {
            openInterstitial.load();
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the timer fires, not when it is posted, so a value stored
                // in the meantime, for instance by the init callback, takes effect.
                if (appState.isQuitAdEnabled()) {
                    quitInterstitial.load();
                }
            }
        }, 5000);


        if (appState.isNativeTopEnabled()) {
            NativeHelper nativeNavTop = new NativeHelper(activity, nativeTopContainer);
            nativeNavTop.setMopub(getString(R.string.init_native_top_mopub), 2);
            nativeNavTop.setFacebook(getString(R.string.init_native_top_facebook), 2);
            nativeNavTop.load();
        }

        if (appState.isNativeBottomEnabled()) {
            NativeHelper  nativeNavBottom = new NativeHelper(activity, nativeBottomContainer);
            nativeNavBottom.setAdmob1(getString(R.string.init_native_bottom_admob1), 3);
            nativeNavBottom.setMopub(getString(R.string.init_native_bottom_mopub), 3);
            nativeNavBottom.setFacebook(getString(R.string.init_native_bottom_facebook), 3);
            nativeNavBottom.setAdmob2(getString(R.string.init_native_bottom_admob2), 3);
            nativeNavBottom.load();
        }


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // As with the quit ad, this flag is checked only when the 4 s timer fires.
                if (appState.isNativeMainEnabled()) {
                    NativeHelper nativeMain = new NativeHelper(activity, nativeMainContainer);
                    nativeMain.setAdmob1(getString(R.string.init_native_main_admob1), 3);
                    nativeMain.setMopub(getString(R.string.init_native_main_mopub), 3);
                    nativeMain.setFacebook(getString(R.string.init_native_main_facebook), 3);
                    nativeMain.setAdmob2(getString(R.string.init_native_main_admob2), 3);
                    nativeMain.load();
                }
            }
        }, 4000);
    }

    private void showPromo() {
        final View versionWrapper = findViewById(R.id.versionWrapper);
        final View activityWrapper = findViewById(R.id.activityWrapper);
        final VersionInfo version = appState.getVersionInfo();
        final PromoBanner promo = appState.getPromoBanner();
        // Shows at most one panel, and a newer version wins over the promo. For example, a server
        // versionCode of 12 against an installed 10 shows the upgrade panel even when a promo
        // exists; with equal codes the promo is shown instead.
        if (version != null && version.getVersionCode() > AppUtils.getVersionCode(this)) {
            TextView versionText = findViewById(R.id.txtVersion);
            versionText.setText(String.format(getResources().getString(R.string.version_desc), version.getVersionName()));
            Button upgradeBtn = findViewById(R.id.btnUpgrade);
            upgradeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(version.getUpgradeUrl()));
                    startActivity(intent);
                }
            });
            versionWrapper.setVisibility(View.VISIBLE);
        } else if (promo != null) {
            TextView activityText = findViewById(R.id.txtActivity);
            activityText.setText(promo.getButtonText());
            // Each of the three known action types wires a different click; any other type leaves
            // the promo text visible but without a click action.
            String actionType = promo.getActionType();
            if ("share".equals(actionType)) {
                activityText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sharePromo(promo);
                    }
                });
            } else if ("view".equals(actionType)) {
                activityText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = promo.getLinkUrl();
                        // A null or empty link makes the click do nothing instead of starting a
                        // viewer with an empty URI.
                        if (url != null && url.length() > 0) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(promo.getLinkUrl()));
                            startActivity(intent);
                        }
                    }
                });
            } else if ("share_intent_2".equals(actionType)) {
                activityText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, promo.getDescription());
                        startActivity(Intent.createChooser(intent, getString(R.string.share)));
                    }
                });
            }
            activityWrapper.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The title names the action a tap will take, so it reads disable while smart route is
        // enabled. toggleSmartRoute calls invalidateOptionsMenu, which runs this again and flips
        // the title.
        MenuItem smartRouteItem = menu.findItem(R.id.action_smart_route);
        if (settings.isSmartRouteEnabled()) {
            smartRouteItem.setTitle(R.string.smart_route_disable);
        } else {
            smartRouteItem.setTitle(R.string.smart_route_enable);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_smart_route:
                toggleSmartRoute();
                break;
            case R.id.action_quit:
                quit();
                break;
            default:
                // Items not listed here go to the platform, whose answer is returned as is.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void toggleSmartRoute() {
        if (settings.isSmartRouteEnabled()) {
            settings.setSmartRouteEnabled(false);
        } else {
            settings.setSmartRouteEnabled(true);
        }
        updateRouteStatus();
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        openInterstitial.destroy();
        quitInterstitial.destroy();
        // Pending timers and the open-ad poller end with the activity, so none touches it later.
        handler.removeCallbacksAndMessages(null);
        pollHandler.removeCallbacksAndMessages(null);
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed and the reference dropped first.
        if (rateDialog != null) {
            rateDialog.dismiss();
            rateDialog = null;
        }
        super.onDestroy();
        // The service stops calling this activity, and the connection bound in onCreate is
        // unbound even when the service has not connected yet or has disconnected.
        if (vpnService != null) {
            vpnService.unregisterListener(stateListener);
        }
        Context context = getApplicationContext();
        context.unbindService(serviceConnection);
    }

    private void quit() {
        finish();
    }

    /**
     * On a successful reply, copies the init data into AppState. Nothing is stored on failure or
     * on an unsuccessful reply, so the last-init time stays old and the next service bind with a
     * DISABLED state asks again.
     */
    private ApiCallback initCallback = new ApiCallback() {
        @Override
        public void onResponse(ApiResponse response) {
            if (response.isSuccess()) {
                InitResponse initResponse = (InitResponse) response.getData();

                appState.setUpdateUrl(initResponse.getUpdateUrl());
                appState.setDownloadUrl(initResponse.getDownloadUrl());
                appState.setSupportUrl(initResponse.getSupportUrl());
                appState.setVersionInfo(initResponse.getVersionInfo());
                appState.setPromoBanner(initResponse.getPromoBanner());

                // Server settings are only replaced while no tunnel is up.
                if (vpnService != null && vpnService.getState() != VpnStateService.State.CONNECTED) {
                    // When the service has disconnected and vpnService is null, this block is
                    // skipped as well, and the previous token and server config stay in place.
                    appState.setSessionToken(initResponse.getSessionToken());

                    ServerConfig config = initResponse.getServerConfig();
                    settings.applyServerConfig(config);
                }

                // Ad flags are stored whatever the tunnel state; the delayed ad loads and showMain
                // read them later.
                appState.setAdFlags(initResponse.getAdOpenFlag(), initResponse.getAdQuitFlag(),
                        initResponse.getAdNativeTopFlag(), initResponse.getAdNativeBottomFlag(),
                        initResponse.getAdNativeMainFlag());

                // Recording the time only on success means a failed request does not hold the next
                // try back by a day.
                appState.setLastInitTime(Calendar.getInstance().getTimeInMillis());
            }
        }

        @Override
        public void onFailure() {
        }
    };

    // Asks the server for the init config at most once a day.
    private void fetchInit() {
        long lastInitTime = appState.getLastInitTime();
        // The day is 24 * 60 * 60 * 1000 = 86,400,000 ms. A last init 10 hours ago gives
        // 36,000,000 ms, under the limit, so nothing is sent; 25 hours gives 90,000,000 ms, so one
        // request goes out.
        if (Calendar.getInstance().getTimeInMillis() - lastInitTime >= 24 * 60 * 60 * 1000) {
            ApiRequest request = new ApiRequest();
            request.setBaseUrl(appState.getBaseUrl());
            request.setPath("/api/init.json");
            request.addParam("secret", "YOUR_API_SECRET");
            request.addParam("platform", "android");
            request.addParam("username", appState.getUsername());
            request.addParam("channel", getString(R.string.channel));
            // Concatenating with an empty string sends the values as text, for example true or
            // false.
            request.addParam("tsEnable", "" + settings.isSmartRouteEnabled());
            request.addParam("tsTime", "" + settings.getSmartRouteTime());
            request.addParam("version", String.valueOf(AppUtils.getVersionCode(activity)));
            // The reply is handled in initCallback.
            NetworkClient.execute(request, initCallback);
        }
    }

    private void updateLocation() {
        Location location = getLastLocation();
        if (location != null) {
            double lng = location.getLongitude();
            double lat = location.getLatitude();
            appState.setLongitude(lng);
            appState.setLatitude(lat);
        }
    }

    // Picks the most accurate last known location over all enabled providers.
    private Location getLastLocation() {
        Context ctx = getApplicationContext();
        Location location = null;
        LocationManager locationManager = (LocationManager)
                ctx.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null) {
                // A lower accuracy value is a tighter fix: a GPS fix at 5 m replaces a network fix
                // at 30 m, whichever provider was listed first, and providers with no cached fix
                // are skipped.
                if (location == null || l.getAccuracy() < location.getAccuracy()) {
                    location = l;
                }
            }
        }
        return location;
    }

    private void showLoading() {
        loadingWrapper.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        continueWrapper.setVisibility(View.GONE);
        mainViewWrapper.setVisibility(View.GONE);
    }

    private void showContinue() {
        loadingWrapper.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
        continueWrapper.setVisibility(View.VISIBLE);
        mainViewWrapper.setVisibility(View.GONE);
    }

    /**
     * Hides the whole loading wrapper, including the Continue button.
     */
    private void showMain() {
        loadingWrapper.setVisibility(View.GONE);
        mainViewWrapper.setVisibility(View.VISIBLE);

        if (appState.isOpenAdEnabled()) {
            pollInterstitial();
        }
    }

    /**
     * Clearing pollHandler cancels any earlier poller, so calling this again never leaves two
     * running; only the poller uses pollHandler, so the timers on handler are untouched.
     */
    private void pollInterstitial() {
        pollHandler.removeCallbacksAndMessages(null);
        pollHandler.post(new InterstitialPoller());
    }

    private void updateRouteStatus() {
        if (settings.isSmartRouteActive()) {
            routeStatusText.setText(R.string.smart_route_on);
        } else {
            routeStatusText.setText(R.string.smart_route_off);
        }
    }

    /**
     * Each show method sets the status text, background, enabled state and, where the button is
     * usable, its click action. The disabled states keep the old listener because the button
     * cannot be tapped.
     */
    private void showDisconnected()
    {
        statusText.setText(R.string.vpn_idle);

        connectButton.setBackgroundResource(R.drawable.connect_bg);
        connectButton.setEnabled(true);
        connectButton.setText(R.string.btn_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectClicked();
            }
        });
    }

    private void showConnecting()
    {
        statusText.setText(R.string.vpn_connecting);

        connectButton.setBackgroundResource(R.drawable.red_btn_bg);
        connectButton.setEnabled(false);
        connectButton.setText(R.string.btn_connecting);
    }

    /**
     * When forced, as right after binding, the connected UI appears at once with no rate prompt.
     * Otherwise the rate prompt is tried after 2 s and the connected UI appears after 5 s, so
     * until then the button keeps whatever state it showed before.
     */
    private void applyConnectionState(boolean isForced) {
        if (isForced) {
            showConnectedUi();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showConnectedUi();
                }
            }, 5000);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeRatePrompt();
                }
            }, 2000);
        }
    }

    /**
     * Prompts only when the app has not been rated and the counter is a multiple of 4: counters 0,
     * 4 and 8 prompt, 6 does not. The counter is only read here.
     */
    private void maybeRatePrompt() {
        int rateCounter = appState.getRateCounter();
        if (!appState.isRated() && rateCounter % 4 == 0) {
            showRateDialog();
        }
    }

    private void showRateDialog() {
        // The prompt runs from a 2 s timer, so it is skipped if the activity has left the
        // foreground by then.
        if (!resumed) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.rate_title).setMessage(R.string.rate_message);
        // Not cancelable, so only the two buttons close it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openMarket();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        rateDialog = builder.show();
    }

    /**
     * The market URI targets this app's own package, and a toast is shown when nothing can open
     * it. markRated runs in both cases, so the Rate button counts as rating even when the store
     * did not open.
     */
    private void openMarket() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
        }
        appState.markRated();
    }

    private void showConnectedUi()
    {
        statusText.setText(R.string.vpn_connected);

        connectButton.setBackgroundResource(R.drawable.red_btn_bg);
        connectButton.setEnabled(true);
        connectButton.setText(R.string.btn_disconnect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnect();
            }
        });
    }

    private void showDisconnecting()
    {
        statusText.setText(R.string.vpn_disconnecting);

        connectButton.setBackgroundResource(R.drawable.red_btn_bg);
        connectButton.setEnabled(false);
        connectButton.setText(R.string.btn_disconnecting);
    }

    /**
     * Asks the service to disconnect before offering Connect again; when the service is unbound
     * only the UI changes.
     */
    private void showError()
    {
        if (vpnService != null)
            vpnService.disconnect();

        statusText.setText(R.string.vpn_error);

        connectButton.setBackgroundResource(R.drawable.connect_bg);
        connectButton.setEnabled(true);
        connectButton.setText(R.string.btn_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectClicked();
            }
        });
    }

    /**
     * Reads vpnService without a null check; it is called right after binding and from the
     * listener registered on the service. The error check runs after the state switch, so an error
     * overrides whatever the switch drew.
     */
    private void updateState(boolean isForced)
    {
        VpnStateService.State currentState = vpnService.getState();
        VpnStateService.ErrorState currentError = vpnService.getErrorState();

        switch (currentState) {
            case DISABLED:
                showDisconnected();
                break;
            case CONNECTING:
                showConnecting();
                break;
            case CONNECTED:
                applyConnectionState(isForced);
                break;
            case DISCONNECTING:
                showDisconnecting();
                break;
            // Any other state leaves the UI as it was.
            default:
                break;
        }

        boolean error = currentError != VpnStateService.ErrorState.NO_ERROR;
        if (error) {
            showError();
            // The TUN toast appears only for live changes and not on the forced refresh after
            // binding, so an old error is not announced again when the screen reopens.
            if (!isForced) {
                showTunError();
            }
        }
    }

    private void showTunError() {
        String lastError = AppUtils.getLastError(this);
        // Matches a fixed substring in the last stored error text; a null or different text shows
        // nothing.
        if (lastError != null && lastError.contains("failed to build TUN device")) {
            Toast.makeText(this, R.string.error_tun, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Live updates are never forced, so they take the delayed connected UI, the rate prompt and
     * the TUN check.
     */
    private final VpnStateService.VpnStateListener stateListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            updateState(false);
        }
    };

    private void onConnectClicked()
    {
        prepareVpn();
    }

    /**
     * VpnService.prepare returns an intent only while the user has not granted VPN permission, and
     * its result comes back to onActivityResult under request code 0x83. A null intent means the
     * permission is already held, so the tunnel starts at once; any exception is reported as
     * missing VPN support.
     */
    private void prepareVpn()
    {
        Intent intent = null;
        try {
            intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, 0x83);
                return;
            }
        } catch (Exception ex) {
            Toast.makeText(this, R.string.error_vpn_support, Toast.LENGTH_LONG).show();
            return;
        }

        startVpn();
    }

    private void disconnect()
    {
        if (vpnService != null)
            vpnService.disconnect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0x83:
                // A denied permission leaves the button as it was; the tunnel starts only on
                // RESULT_OK.
                if (resultCode == RESULT_OK) {
                    startVpn();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void startVpn()
    {
        // The button switches to connecting before the service is asked to start; later states
        // arrive from VpnStateService through stateListener.
        showConnecting();
        startCharon("all");
    }

    private void startCharon(final String locationId)
    {
        // Posting defers the service start to a later turn of the main loop, after the current
        // callback has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent serviceIntent = new Intent(activity, CharonVpnService.class);
                // The location id is passed through unchanged; startVpn always sends all.
                serviceIntent.putExtra("KEY_LOCATION", locationId);
                activity.startService(serviceIntent);
            }
        });
    }

    /**
     * The same object goes to bindService and to unbindService, which is how the platform matches
     * the binding to release.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            vpnService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast relies on VpnStateService returning its LocalBinder from onBind.
            vpnService = ((VpnStateService.LocalBinder)service).getService();
            vpnService.registerListener(stateListener);

            // The forced refresh draws the current state without delay, TUN toast or rate prompt.
            updateState(true);

            // Config is fetched only while the service reports DISABLED; fetchInit further limits
            // it to once a day.
            if (vpnService.getState() == VpnStateService.State.DISABLED) {
                fetchInit();
            }
        }
    };

}
