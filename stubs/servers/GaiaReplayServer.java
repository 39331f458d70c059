// Stand-in for the replay (catch-up) part of the GAIA REST service (JSON, paths replay/VERSION/...): serves the
// replay catalogue given to it (data file HOST/replay/catalogue.json: the catalogs, each with its category tree of
// programmes "vod" and series "pack" with their episodes and streams). The catalog list, a catalog's categories
// (series without their episodes), a programme's or series' detail and a programme's streams (only with a
// token) are read from it; other paths of the host go to the handler given (the live part).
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

public class GaiaReplayServer implements StandInServer.Handler {

    private final StandInServer.Handler others;

    public GaiaReplayServer(StandInServer.Handler others) {
        this.others = others;
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        if (!path.contains("/replay/")) {
            others.respond(path, exchange, server);
            return;
        }
        String host = exchange.getRequestURI().getHost();
        Map<String, String> query = GaiaLiveServer.query(exchange.getRequestURI().getRawQuery());
        File file = new File(new File(new File(server.root, host), "replay"), "catalogue.json");
        JsonArray catalogs = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("catalogs");
        JsonObject body = new JsonObject();
        if (path.endsWith("/catalog")) {
            JsonArray list = new JsonArray();
            for (JsonElement catalog : catalogs) {
                JsonObject copy = catalog.getAsJsonObject().deepCopy();
                copy.remove("categories");
                list.add(copy);
            }
            body.add("data", list);
        } else if (path.endsWith("/categories")) {
            JsonObject catalog = catalog(catalogs, query.get("catalogId"));
            if (catalog == null) {
                body.addProperty("status", "GA0402");
            } else {
                JsonArray categories = catalog.getAsJsonArray("categories").deepCopy();
                strip(categories);
                body.add("data", categories);
            }
        } else if (path.endsWith("/details") || path.endsWith("/streams")) {
            JsonObject catalog = catalog(catalogs, query.get("catalogId"));
            JsonObject media = catalog == null ? null : find(catalog.getAsJsonArray("categories"), query.get("productId"));
            if (media == null) {
                body.addProperty("status", "GA0402");
            } else if (path.endsWith("/details")) {
                JsonObject detail = media.deepCopy();
                detail.remove("streams");
                if (detail.has("items")) {
                    for (JsonElement item : detail.getAsJsonArray("items")) {
                        item.getAsJsonObject().remove("streams");
                    }
                }
                body.add("data", detail);
            } else if (query.get("token") == null && query.get("mobileToken") == null) {
                body.addProperty("status", "GA0000");
            } else if (!media.has("streams")) {
                body.addProperty("status", "GA0202");
            } else {
                body.add("data", media.get("streams"));
            }
        } else {
            others.respond(path, exchange, server);
            return;
        }
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject catalog(JsonArray catalogs, String id) {
        for (JsonElement catalog : catalogs) {
            if (catalog.getAsJsonObject().get("catalogId").getAsString().equals(id)) {
                return catalog.getAsJsonObject();
            }
        }
        return null;
    }

    /** The programme or series of that id anywhere in the category tree (episodes included). */
    private static JsonObject find(JsonArray nodes, String id) {
        if (nodes == null) {
            return null;
        }
        for (JsonElement node : nodes) {
            JsonObject object = node.getAsJsonObject();
            if (object.has("type") && object.get("id").getAsString().equals(id)) {
                return object;
            }
            JsonObject found = find(object.getAsJsonArray("items"), id);
            if (found == null) {
                found = find(object.getAsJsonArray("categories"), id);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A category listing: series without their episodes, no streams. */
    private static void strip(JsonArray nodes) {
        if (nodes == null) {
            return;
        }
        for (JsonElement node : nodes) {
            JsonObject object = node.getAsJsonObject();
            object.remove("streams");
            if ("pack".equals(object.has("type") ? object.get("type").getAsString() : null)) {
                object.remove("items");
            } else {
                strip(object.getAsJsonArray("items"));
                strip(object.getAsJsonArray("categories"));
            }
        }
    }
}
