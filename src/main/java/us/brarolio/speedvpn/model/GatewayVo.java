package us.brarolio.speedvpn.model;

import org.json.JSONObject;

/** One gateway: its host, its certificate (PEM) and the level the profile passes on. */
public class GatewayVo {
    private final String host;
    private final String certificate;
    private final Integer level;

    public GatewayVo(JSONObject json) {
        host = json.optString("host");
        certificate = json.optString("cert");
        level = json.optInt("level");
    }

    public String getHost() {
        return host;
    }

    public String getCertificate() {
        return certificate;
    }

    public Integer getLevel() {
        return level;
    }
}
