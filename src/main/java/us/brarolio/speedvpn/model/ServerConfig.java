package us.brarolio.speedvpn.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Smart route as the server offers it: whether it does, its time stamp and its route list. */
public class ServerConfig {
    private final boolean enabled;
    private final long time;
    private final List<String> routes = new ArrayList<>();

    public ServerConfig(JSONObject json) {
        enabled = json.optBoolean("enable");
        time = json.optLong("time");
        JSONArray array = json.optJSONArray("routes");
        for (int i = 0; array != null && i < array.length(); i++) {
            routes.add(array.optString(i));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getTime() {
        return time;
    }

    /** "address/prefix" entries; empty when the server sent none newer than ours. */
    public List<String> getRoutes() {
        return routes;
    }
}
