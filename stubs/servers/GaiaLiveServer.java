// Stand-in for the live part of the GAIA REST service (JSON): the channel list given to it (data file
// HOST/live/channels.json), the rights of the signed-in user (HOST/live/rights.json, only with a token) and the
// streams of a channel (HOST/live/streams.json, keyed by channel id), refused for a channel without access.
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class GaiaLiveServer implements StandInServer.Handler {

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        String host = exchange.getRequestURI().getHost();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonObject body = new JsonObject();
        if (path.endsWith("/channels")) {
            body.add("data", read(server, host, "channels.json"));
        } else if (path.endsWith("/rights")) {
            if (query.get("token") == null && query.get("mobileToken") == null) {
                body.addProperty("status", "GA0000");
            } else {
                body.add("data", read(server, host, "rights.json"));
            }
        } else if (path.endsWith("/streams")) {
            String channelId = query.get("channelId");
            if (query.get("token") == null && query.get("mobileToken") == null) {
                body.addProperty("status", "GA0000");
            } else if (!hasAccess(read(server, host, "rights.json"), channelId)) {
                body.addProperty("status", "GA0202");
            } else {
                JsonElement streams = read(server, host, "streams.json").getAsJsonObject().get(channelId);
                body.add("data", streams == null ? new JsonArray() : streams);
            }
        } else {
            server.serveFile(host, path, exchange);
            return;
        }
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean hasAccess(JsonElement rights, String channelId) {
        for (JsonElement right : rights.getAsJsonArray()) {
            JsonObject object = right.getAsJsonObject();
            if (object.get("channelId").getAsString().equals(channelId)) {
                return object.has("hasAccess") && object.get("hasAccess").getAsBoolean();
            }
        }
        return false;
    }

    private static JsonElement read(StandInServer server, String host, String name) throws IOException {
        File file = new File(new File(new File(server.root, host), "live"), name);
        return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }
}
