// Stand-in for the gateway fetch server: a KryoNet server on 127.0.0.1, ports 54771 (TCP) and
// 54772 (UDP), that answers the string it receives with the comma-separated hosts of
// stubs/data/api.json.
package host;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FetchServer {
    private static Server server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/api.json")), StandardCharsets.UTF_8));
        final String hosts = data.getJSONArray("fetchHosts").join(",").replace("\"", "");
        server = new Server();
        server.getKryo().register(String.class);
        server.start();
        server.bind(new InetSocketAddress("127.0.0.1", 54771), new InetSocketAddress("127.0.0.1", 54772));
        server.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                if (object instanceof String) {
                    System.out.println("fetch server: asked with " + object);
                    connection.sendTCP(hosts);
                }
            }
        });
    }
}
