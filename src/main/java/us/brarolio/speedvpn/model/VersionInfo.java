/*
 * Reads the version object of an init answer once into final fields; a missing code gives 0 and a
 * missing name or url gives "".
 */
package us.brarolio.speedvpn.model;

import org.json.JSONObject;

public class VersionInfo {
    private final int versionCode;
    private final String versionName;
    private final String upgradeUrl;

    public VersionInfo(JSONObject json) {
        versionCode = json.optInt("code");
        versionName = json.optString("name");
        upgradeUrl = json.optString("url");
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }
}
