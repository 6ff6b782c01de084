// Stand-in for the Facebook SDK's share part (see README): shows the link content in a plain dialog
// instead of posting it to Facebook.
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return FacebookSdk.isInitialized() && contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content) {
        new AlertDialog.Builder(activity).setTitle(content.getContentTitle())
                .setMessage(content.getContentDescription() + "\n" + content.getContentUrl()
                        + "\n" + content.getImageUrl())
                .setPositiveButton("Share", null).setNegativeButton("Cancel", null).show();
    }
}
