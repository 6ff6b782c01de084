package us.brarolio.speedvpn.model;

import org.json.JSONObject;

/** One gateway: a() host, b() its certificate (PEM), c() the level the profile passes on. */
public class GatewayVo {
    private final String host;
    private final String certificate;
    private final Integer level;

    public GatewayVo(JSONObject json) {
        host = json.optString("host");
        certificate = json.optString("cert");
        level = json.optInt("level");
    }

    public String a() {
        return host;
    }

    public String b() {
        return certificate;
    }

    public Integer c() {
        return level;
    }
}
