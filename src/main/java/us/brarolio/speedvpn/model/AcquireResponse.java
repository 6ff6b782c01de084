/*
 * Reads the data object of a successful acquire answer once, in the constructor, into final
 * fields; absent keys give "" for the geo, null for the user and empty gateway lists.
 */
package us.brarolio.speedvpn.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The answer of /api/acquire.json: the geo, the user, the gateways and the relay gateways. */
public class AcquireResponse {
    private final String geo;
    private final UserVo user;
    private final List<GatewayVo> gateways;
    private final List<GatewayVo> relays;

    public AcquireResponse(JSONObject json) {
        geo = json.optString("geo");
        JSONObject userJson = json.optJSONObject("user");
        // The user is null only when the user object is absent; a missing username or password
        // becomes "".
        user = userJson == null ? null
                : new UserVo(userJson.optString("username"), userJson.optString("password"));
        gateways = gateways(json.optJSONArray("gateways"));
        relays = gateways(json.optJSONArray("relays"));
    }

    /**
     * A null array, from a missing key or a value that is not an array, yields an empty list
     * rather than null.
     */
    private static List<GatewayVo> gateways(JSONArray array) {
        List<GatewayVo> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new GatewayVo(array.optJSONObject(i)));
        }
        return list;
    }

    public String getGeo() {
        return geo;
    }

    public UserVo getUser() {
        return user;
    }

    public List<GatewayVo> getGateways() {
        return gateways;
    }

    public List<GatewayVo> getRelayGateways() {
        return relays;
    }
}
