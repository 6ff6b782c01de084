/*
 * Wraps the promo object of an init answer and reads each field from the JSON on demand; a missing
 * key gives "" rather than null, so callers test for empty strings.
 */
package us.brarolio.speedvpn.model;

import org.json.JSONObject;

public class PromoBanner {
    private final JSONObject json;

    public PromoBanner(JSONObject json) {
        this.json = json;
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getImageUrl() {
        return json.optString("imageUrl");
    }

    public String getLinkUrl() {
        return json.optString("linkUrl");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getButtonText() {
        return json.optString("buttonText");
    }

    public String getActionType() {
        return json.optString("actionType");
    }
}
