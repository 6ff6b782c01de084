package com.mopub.superad;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Chains the native ads that were set, in the order AdMob 1, MoPub, Facebook, AdMob 2, and loads
 * the first; each failure hands on to the next.
 */
public class NativeHelper {
    private final Activity activity;
    private final ViewGroup container;
    private INativeAd admob1;
    private INativeAd mopub;
    private INativeAd facebook;
    private INativeAd admob2;

    public NativeHelper(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    public void setAdmob1(String adUnitId, int adSize) {
        admob1 = new AdmobNativeView(activity, container, adUnitId, adSize);
    }

    public void setMopub(String adUnitId, int adSize) {
        MopubNativeView view = new MopubNativeView(activity, container, adUnitId);
        // Size 3 is the large ad, with MoPub's main image.
        view.setShowMainImage(adSize == 3);
        mopub = view;
    }

    public void setFacebook(String placementId, int adSize) {
        facebook = new FacebookNativeView(activity, container, placementId, adSize);
    }

    public void setAdmob2(String adUnitId, int adSize) {
        admob2 = new AdmobNativeView(activity, container, adUnitId, adSize);
    }

    public void load() {
        List<INativeAd> chain = new ArrayList<>();
        for (INativeAd ad : new INativeAd[]{admob1, mopub, facebook, admob2}) {
            if (ad != null) {
                chain.add(ad);
            }
        }
        for (int i = 0; i + 1 < chain.size(); i++) {
            chain.get(i).setNextAd(chain.get(i + 1));
        }
        if (chain.size() > 0) {
            chain.get(0).load();
        }
    }
}
