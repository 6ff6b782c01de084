// Stand-in for the Facebook SDK's share part (see README): a link to share.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Builder.build() returns the builder's single object, so later setters alter built content; the
 * Facebook SDK makes a new one per call.
 */
public class ShareLinkContent {
    private String contentTitle;
    private Uri imageUrl;
    private Uri contentUrl;
    private String contentDescription;

    public String getContentTitle() {
        return contentTitle;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentTitle(String title) {
            content.contentTitle = title;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            content.imageUrl = imageUrl;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            content.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentDescription(String description) {
            content.contentDescription = description;
            return this;
        }

        public ShareLinkContent build() {
            return content;
        }
    }
}
