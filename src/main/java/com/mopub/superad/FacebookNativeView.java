/*
 * Loads one Facebook native ad into a given container and renders it with the library's template
 * view. If the request fails, it falls back to the next INativeAd in the chain. load() tears down
 * any shown ad and earlier request, then starts a new one. The listener checks each callback's ad
 * against the current nativeAd field, then either builds the view or triggers the fallback.
 * Colours are read only when an ad arrives.
 */
package com.mopub.superad;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;

import uc.vpn.pro.R;

import us.brarolio.speedvpn.util.DebugLog;

public class FacebookNativeView implements INativeAd{
    private NativeAd nativeAd;
    private Context context;
    private ViewGroup container;
    private String placementId;
    private INativeAd nextNativeAd;
    private boolean loaded = false;
    /**
     * Picks the template height in onAdLoaded: 2 gives HEIGHT_120, 3 gives HEIGHT_300, and any
     * other value, such as 0 or 1, gives HEIGHT_100.
     */
    private int adSize;

    private int colorTitle;
    private int colorDesc;
    private int colorBg;
    private int colorBtn;
    private int colorBtnText;

    public FacebookNativeView(Context context, ViewGroup container, String placementId, int adSize){
        this.context = context;
        this.container = container;
        this.placementId = placementId;
        this.adSize = adSize;

        Resources res = context.getResources();
        this.colorBg = res.getColor(R.color.native_bg_color);
        this.colorTitle = res.getColor(R.color.native_title_color);
        this.colorDesc = res.getColor(R.color.native_desc_color);
        this.colorBtn = res.getColor(R.color.native_btn_color);
        this.colorBtnText = res.getColor(R.color.native_btn_text_color);
    }

    @Override
    public void setNextAd(INativeAd nextAd) {
        this.nextNativeAd = nextAd;
    }

    /**
     * The colour setters also affect an ad whose load() already started, because the attributes
     * are built in onAdLoaded, not in load().
     */
    public void setColorBg(int colorBg) {
        this.colorBg = colorBg;
    }

    public void setColorTitle(int colorTitle) {
        this.colorTitle = colorTitle;
    }

    public void setColorDesc(int colorDesc) {
        this.colorDesc = colorDesc;
    }

    public void setColorBtnText(int colorBtnText) {
        this.colorBtnText = colorBtnText;
    }

    public void setColorBtn(int colorBtn) {
        this.colorBtn = colorBtn;
    }

    @Override
    public void load() {
        // Clears a previously shown ad and hides the container, so nothing stale stays visible
        // while the new request runs.
        if(container.getChildCount() > 0){
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
        // Reset before the request, so isLoaded reports false until this request succeeds.
        this.loaded = false;
        if (nativeAd != null) {
            // Once the field is replaced below, any late callback for this old ad fails the
            // identity check in the listener.
            nativeAd.destroy();
        }
        nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(new AdListener() {

            @Override
            public void onError(Ad ad, AdError error) {
                // A failure of an earlier request must not start a fallback beside the newer ad.
                if (ad != nativeAd) {
                    return;
                }
                String error_msg = ((error == null) ? "" : error.getErrorMessage());
                DebugLog.log("facebook native fail: " + error_msg);
                // Hands over to the next network in the chain; with none set, the container stays
                // hidden.
                if(nextNativeAd != null){
                    nextNativeAd.load();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores a load that completes for an ad a later load() has already replaced.
                if (ad != nativeAd) {
                    return;
                }
                DebugLog.log("facebook native loaded");
                NativeAdView.Type type;
                if(adSize == 2){
                    type = NativeAdView.Type.HEIGHT_120;
                }else if(adSize == 3){
                    type = NativeAdView.Type.HEIGHT_300;
                }else{
                    type = NativeAdView.Type.HEIGHT_100;
                }

                NativeAdViewAttributes viewAttributes = new NativeAdViewAttributes()
                        .setBackgroundColor(colorBg)
                        .setTitleTextColor(colorTitle)
                        .setDescriptionTextColor(colorDesc)
                        .setButtonColor(colorBtn)
                        .setButtonTextColor(colorBtnText);

                View adView = NativeAdView.render(context, nativeAd, type, viewAttributes);

                // Drops any earlier view registration before tying clicks and impressions to the
                // newly rendered view.
                nativeAd.unregisterView();
                nativeAd.registerViewForInteraction(adView);

                container.addView(adView);
                container.setVisibility(View.VISIBLE);
                // Set last, so loaded is true only after the view is in the container and visible.
                loaded = true;
            }

            @Override
            public void onAdClicked(Ad ad) {
            }
        });

        // Initiate a request to load an ad.
        nativeAd.loadAd();

    }

    public boolean isLoaded() {
        return this.loaded;
    }
}
