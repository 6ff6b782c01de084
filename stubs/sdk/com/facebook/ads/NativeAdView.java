// Stand-in for Facebook Audience Network (not served by any registry): renders a placeholder ad of
// the type's height in the given colours.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds fixed placeholder texts from the placement id and ignores the ad's content; Audience
 * Network's render fills the view from the loaded ad.
 */
public class NativeAdView {

    public enum Type {
        HEIGHT_100(100), HEIGHT_120(120), HEIGHT_300(300);

        private final int height;

        Type(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }

    public static View render(Context context, NativeAd ad, Type type, NativeAdViewAttributes attributes) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(attributes.backgroundColor);
        layout.setMinimumHeight((int) (type.getHeight() * context.getResources().getDisplayMetrics().density));
        TextView title = new TextView(context);
        title.setText("Facebook ad");
        title.setTextColor(attributes.titleTextColor);
        TextView description = new TextView(context);
        description.setText("Placeholder ad for " + ad.placementId);
        description.setTextColor(attributes.descriptionTextColor);
        TextView button = new TextView(context);
        button.setText("Learn more");
        button.setBackgroundColor(attributes.buttonColor);
        button.setTextColor(attributes.buttonTextColor);
        layout.addView(title);
        layout.addView(description);
        layout.addView(button);
        return layout;
    }
}
