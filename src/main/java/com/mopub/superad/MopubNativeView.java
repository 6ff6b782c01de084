/*
 * Requests one MoPub native ad, binds it through a static renderer to the mopub_native_layout
 * views, and places the result in the parent view group. If the request fails, it falls back to
 * the next INativeAd in the chain. Call setShowMainImage before load(), because the binder reads
 * that flag only while load() builds it.
 */
package com.mopub.superad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;

import uc.vpn.pro.R;

import us.brarolio.speedvpn.util.DebugLog;

public class MopubNativeView implements MoPubNative.MoPubNativeNetworkListener, INativeAd{
    private MoPubNative moPubNative;
    private Activity activity;
    private ViewGroup parent;
    private INativeAd nextNativeAd;
    private boolean showMainImage = false;
    private boolean loaded;

    public MopubNativeView(Activity activity, ViewGroup parent, String adid){
        this.activity = activity;
        this.parent = parent;
        this.moPubNative = new MoPubNative(activity, adid, this);
    }

    @Override
    public void setNextAd(INativeAd nextAd) {
        this.nextNativeAd = nextAd;
    }

    @Override
    public void load() {
        // (1) Create a ViewBinder for the ad
        ViewBinder.Builder builder = new ViewBinder.Builder(R.layout.mopub_native_layout);
        // Binds the main image view only when the flag is set; otherwise the renderer leaves that
        // view alone.
        if(showMainImage) {
            builder.mainImageId(R.id.native_ad_main_image);
        }
        builder.iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .callToActionId(R.id.native_ad_cta)
                .privacyInformationIconImageId(R.id.native_ad_dda);
        ViewBinder viewBinder = builder.build();

        // (2) Create a renderer using the ViewBinder
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        // (3) Register the renderer
        moPubNative.registerAdRenderer(adRenderer);
        // (4) Make the Mopub request
        moPubNative.makeRequest();
    }

    public void setShowMainImage(boolean showMainImage) {
        this.showMainImage = showMainImage;
    }



    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        Log.d("supernative", "mopub native loaded");
        // Never reset to false, so after one success isLoaded stays true for the life of this
        // object.
        this.loaded = true;
        // Removes whatever the parent held before showing the new ad.
        parent.removeAllViews();
        parent.setVisibility(View.VISIBLE);
        View view = nativeAd.createAdView(activity, parent);
        parent.addView(view);

        View mainImage = view.findViewById(R.id.native_ad_main_image);
        // The main image view is shown only when requested and when the layout contains it.
        if(showMainImage && mainImage != null){
            mainImage.setVisibility(View.VISIBLE);
        }
        // prepare ties the view to impression and click tracking before the ad content is rendered
        // into it.
        nativeAd.prepare(view);
        nativeAd.renderAdView(view);
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        DebugLog.log("mopub native fail: " + errorCode);
        // Hands over to the next network in the chain; with none set, nothing is shown.
        if(nextNativeAd != null){
            nextNativeAd.load();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }
}
