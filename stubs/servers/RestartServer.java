// Stand-in for the live restart server (media.json, JSON): the restart streams of a channel's service id over the
// programme window asked for, from the profiles given to it (DIR/services.json: the profiles and stream URLs of
// each service id); an error object for a request without token or for an unknown service.
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class RestartServer implements StandInServer.Handler {

    private final File dir;

    public RestartServer(File dir) {
        this.dir = dir;
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        if (!path.endsWith("media.json")) {
            server.serveFile(exchange.getRequestURI().getHost(), path, exchange);
            return;
        }
        Map<String, String> query = GaiaLiveServer.query(exchange.getRequestURI().getRawQuery());
        JsonObject services = new JsonParser().parse(new String(Files.readAllBytes(new File(dir, "services.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        JsonElement profiles = services.get(String.valueOf(query.get("serviceId")));
        if (query.get("token") == null || profiles == null) {
            answer.addProperty("isError", "true");
            answer.addProperty("errorCode", query.get("token") == null ? "401" : "404");
            answer.addProperty("errorDetail", query.get("token") == null ? "No token" : "Unknown service");
        } else {
            answer.addProperty("isError", "false");
            JsonArray urls = new JsonArray();
            for (JsonElement element : profiles.getAsJsonArray()) {
                JsonObject profile = element.getAsJsonObject();
                JsonObject url = new JsonObject();
                url.addProperty("profile", profile.get("profile").getAsString());
                url.addProperty("drm", profile.get("drm").getAsBoolean());
                url.addProperty("value", profile.get("url").getAsString() + "?begin=" + query.get("beginDate") + "&end=" + query.get("endDate"));
                urls.add(url);
            }
            answer.add("URL", urls);
        }
        JsonObject body = new JsonObject();
        body.add("return", answer);
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
