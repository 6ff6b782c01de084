/*
 * Sets up process-wide state. The static block initializes NetworkClient when the class loads,
 * before onCreate runs. onCreate then keeps the application context and creates a shared analytics
 * tracker, which other code reaches through the public static fields.
 */
package us.brarolio.speedvpn.ui;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import uc.vpn.pro.R;

import us.brarolio.speedvpn.api.NetworkClient;

public class LinkApplication extends Application {
    static {
        NetworkClient.init();
    }

    private static Context appContext;

    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        analytics = GoogleAnalytics.getInstance(this);
        // Hits are queued locally and dispatched every 1800 seconds, that is every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker(getString(R.string.analytics));

        tracker.enableExceptionReporting(true);
        tracker.enableAutoActivityTracking(true);
        tracker.enableAdvertisingIdCollection(true);
    }
}
