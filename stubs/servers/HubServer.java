// Stand-in for the hub's tracking server (GET /nav, the address the app's environment names for it, reached through
// the JVM proxy): each visit is recorded with its query parameters (device id and MAC, device model, OS, offer and app
// version, the page entered and where from); a visit without a device id is refused (400), as the hub does.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HubServer implements StandInServer.Handler {

    /** The query parameters of each /nav visit recorded, in order. */
    public final List<Map<String, String>> visits = new CopyOnWriteArrayList<>();

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        if (!"/nav".equals(path)) {
            StandInServer.send(exchange, 404, "text/plain", ("No " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> query = GaiaLiveServer.query(exchange.getRequestURI().getRawQuery());
        if (query.get("cid") == null || query.get("cid").isEmpty()) {
            StandInServer.send(exchange, 400, "application/json", "{\"error\":\"cid\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        visits.add(query);
        StandInServer.send(exchange, 200, "application/json",
                ("{\"visits\":" + visits.size() + "}").getBytes(StandardCharsets.UTF_8));
    }
}
