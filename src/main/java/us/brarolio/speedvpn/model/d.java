package us.brarolio.speedvpn.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The answer of /api/acquire.json: a() geo, b() user, c() gateways, d() relay gateways. */
public class d {
    private final String geo;
    private final UserVo user;
    private final List<GatewayVo> gateways;
    private final List<GatewayVo> relays;

    public d(JSONObject json) {
        geo = json.optString("geo");
        JSONObject userJson = json.optJSONObject("user");
        user = userJson == null ? null
                : new UserVo(userJson.optString("username"), userJson.optString("password"));
        gateways = gateways(json.optJSONArray("gateways"));
        relays = gateways(json.optJSONArray("relays"));
    }

    private static List<GatewayVo> gateways(JSONArray array) {
        List<GatewayVo> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new GatewayVo(array.optJSONObject(i)));
        }
        return list;
    }

    public String a() {
        return geo;
    }

    public UserVo b() {
        return user;
    }

    public List<GatewayVo> c() {
        return gateways;
    }

    public List<GatewayVo> d() {
        return relays;
    }
}
