// Stand-in for the app's API server: a small HTTP server on 127.0.0.1 that answers
// /api/init.json, /api/acquire.json and /api/report.json from stubs/data/api.json, computing each
// answer from the request, and logs the reports it receives.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    private static ApiServer running;

    private final HttpServer server;
    /** The data file; tests may change it. */
    public JSONObject data;
    public final List<Map<String, String>> reports = new ArrayList<>();
    /** Each call's path, and the parameters of the last call to each path. */
    public final List<String> requests = new ArrayList<>();
    public final Map<String, Map<String, String>> lastParams = new HashMap<>();

    private ApiServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The running server with its data file read anew. */
    public static synchronized ApiServer start() throws Exception {
        if (running == null) {
            running = new ApiServer();
        }
        running.data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/api.json")), StandardCharsets.UTF_8));
        running.reports.clear();
        running.requests.clear();
        running.lastParams.clear();
        return running;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) {
        try {
            Map<String, String> params = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                requests.add(path);
                lastParams.put(path, params);
            }
            JSONObject answer = new JSONObject().put("success", true).put("message", "");
            if (params.containsKey("secret") && !params.get("secret").equals(data.getString("secret"))) {
                answer.put("success", false).put("message", "wrong secret");
            } else if (path.equals("/api/init.json")) {
                answer.put("data", init(params));
            } else if (path.equals("/api/acquire.json")) {
                answer.put("data", acquire(params));
            } else if (path.equals("/api/report.json")) {
                System.out.println("api server: report " + params);
                synchronized (this) {
                    reports.add(params);
                }
            } else {
                answer.put("success", false).put("message", "unknown call " + path);
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private JSONObject init(Map<String, String> params) throws Exception {
        JSONObject result = new JSONObject(data.getJSONObject("init").toString());
        result.put("sessionToken", "session-" + params.get("username"));
        // Routes go out only when the app asks for them and has an older list.
        JSONObject smartRoute = data.getJSONObject("smartRoute");
        long time = smartRoute.getLong("time");
        boolean send = "true".equals(params.get("tsEnable")) && time > Long.parseLong(params.get("tsTime"));
        result.put("serverConfig", new JSONObject().put("enable", smartRoute.getBoolean("enable")).put("time", time)
                .put("routes", send ? smartRoute.getJSONArray("routes") : new JSONArray()));
        JSONObject version = data.optJSONObject("version");
        if (version != null && version.getInt("code") > Integer.parseInt(params.get("version"))) {
            result.put("version", version);
        }
        result.putOpt("promo", data.optJSONObject("promo"));
        return result;
    }

    private JSONObject acquire(Map<String, String> params) throws Exception {
        String location = params.get("location");
        JSONArray gateways = new JSONArray();
        JSONArray all = data.getJSONArray("gateways");
        for (int i = 0; i < all.length(); i++) {
            JSONObject gateway = all.getJSONObject(i);
            if (location == null || location.equals(gateway.getString("location"))) {
                gateways.put(withCert(gateway));
            }
        }
        JSONArray relays = new JSONArray();
        JSONArray allRelays = data.getJSONArray("relays");
        for (int i = 0; i < allRelays.length(); i++) {
            relays.put(withCert(allRelays.getJSONObject(i)));
        }
        return new JSONObject().put("geo", location == null ? data.getString("geo") : location)
                .put("user", data.getJSONObject("user")).put("gateways", gateways).put("relays", relays);
    }

    /** A copy of the gateway with the data file's certificate. */
    private JSONObject withCert(JSONObject gateway) throws Exception {
        return new JSONObject(gateway.toString()).put("cert", data.getString("cert"));
    }
}
