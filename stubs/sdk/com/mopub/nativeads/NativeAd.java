// Stand-in for the MoPub SDK (not served by any registry): a plain placeholder native ad that
// fills the views its ViewBinder names.
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NativeAd {
    private final ViewBinder binder;
    private final String adUnitId;

    NativeAd(MoPubStaticNativeAdRenderer renderer, String adUnitId) {
        this.binder = renderer.viewBinder;
        this.adUnitId = adUnitId;
    }

    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(binder.layoutId, parent, false);
    }

    /**
     * Empty here, while the MoPub SDK's prepare sets the view up for impression and click
     * tracking.
     */
    public void prepare(View view) {
    }

    public void renderAdView(View view) {
        text(view, binder.titleId, "MoPub ad");
        text(view, binder.textId, "Placeholder ad for " + adUnitId);
        text(view, binder.callToActionId, "Learn more");
        color(view, binder.iconImageId, Color.rgb(255, 143, 0));
        color(view, binder.mainImageId, Color.rgb(2, 119, 189));
        color(view, binder.privacyInformationIconImageId, Color.GRAY);
    }

    private static void text(View root, int id, String text) {
        if (id != 0 && root.findViewById(id) instanceof TextView) {
            ((TextView) root.findViewById(id)).setText(text);
        }
    }

    private static void color(View root, int id, int color) {
        if (id != 0 && root.findViewById(id) != null) {
            root.findViewById(id).setBackgroundColor(color);
        }
    }
}
