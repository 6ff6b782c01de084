// Stand-in for Google's AdMob SDK (not served by any registry): a plain ad network. A request with
// an empty ad unit id fails, any other loads a placeholder ad of the set height asynchronously.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeExpressAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.length() == 0) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    return;
                }
                TextView text = new TextView(getContext());
                text.setText("AdMob ad: placeholder ad for " + adUnitId);
                text.setTextColor(Color.WHITE);
                text.setBackgroundColor(Color.rgb(106, 27, 154));
                text.setMinHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
                removeAllViews();
                addView(text);
                listener.onAdLoaded();
            }
        });
    }
}
