/*
 * Lazy view over the data object of a successful init answer: each getter reads its key from the
 * kept JSONObject when called, so nothing is checked up front. Missing strings give "", missing
 * flags false, and the nested server config, version and promo objects are wrapped anew on each
 * call, or null when absent.
 */
package us.brarolio.speedvpn.model;

import org.json.JSONObject;

/** The answer of /api/init.json. */
public class InitResponse {
    private final JSONObject json;

    public InitResponse(JSONObject json) {
        this.json = json;
    }

    public String getUpdateUrl() {
        return json.optString("updateUrl");
    }

    public String getDownloadUrl() {
        return json.optString("downloadUrl");
    }

    public String getSupportUrl() {
        return json.optString("supportUrl");
    }

    public String getSessionToken() {
        return json.optString("sessionToken");
    }

    public ServerConfig getServerConfig() {
        JSONObject config = json.optJSONObject("serverConfig");
        return config == null ? null : new ServerConfig(config);
    }

    public boolean getAdOpenFlag() {
        // optBoolean also takes the strings "true" and "false"; any other value or a missing key
        // gives false, as for each flag getter below.
        return json.optBoolean("adOpen");
    }

    public boolean getAdQuitFlag() {
        return json.optBoolean("adQuit");
    }

    public boolean getAdNativeTopFlag() {
        return json.optBoolean("adNativeTop");
    }

    public boolean getAdNativeBottomFlag() {
        return json.optBoolean("adNativeBottom");
    }

    public boolean getAdNativeMainFlag() {
        return json.optBoolean("adNativeMain");
    }

    /** The upgrade notice, null when the server knows no newer version. */
    public VersionInfo getVersionInfo() {
        JSONObject version = json.optJSONObject("version");
        return version == null ? null : new VersionInfo(version);
    }

    public PromoBanner getPromoBanner() {
        JSONObject promo = json.optJSONObject("promo");
        return promo == null ? null : new PromoBanner(promo);
    }
}
