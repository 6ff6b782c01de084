package com.mopub.superad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import us.brarolio.speedvpn.util.DebugLog;

/**
 * Shows an AdMob native express ad in the given container; when the request fails, it hands off
 * to the next ad in the chain, if one was set.
 */
public class AdmobNativeView implements INativeAd {
    private Context context;
    private ViewGroup container;
    private String adUnitId;
    private INativeAd nextNativeAd;
    private int adSize;

    public AdmobNativeView(Context context, ViewGroup container, String adUnitId, int adSize) {
        this.context = context;
        this.container = container;
        this.adUnitId = adUnitId;
        this.adSize = adSize;
    }

    @Override
    public void setNextAd(INativeAd nextAd) {
        this.nextNativeAd = nextAd;
    }

    @Override
    public void load() {
        final NativeExpressAdView adView = new NativeExpressAdView(context);
        adView.setAdUnitId(adUnitId);
        // adSize 2 gives a 120 dp high ad and 3 a 300 dp one; any other value 100 dp.
        adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, adSize == 2 ? 120 : adSize == 3 ? 300 : 100));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                DebugLog.log("admob native fail: " + errorCode);
                if (nextNativeAd != null) {
                    nextNativeAd.load();
                }
            }

            @Override
            public void onAdLoaded() {
                DebugLog.log("admob native loaded");
                container.removeAllViews();
                container.addView(adView);
                container.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }
}
