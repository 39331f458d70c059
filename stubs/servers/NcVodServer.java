// Stand-in for the NC VOD catalogue service (JSON): answers a category's tiles request
// (CATALOGURL SERVICEPATH/TYPE/ACCOUNTID/0/CATEGORYID/...) with what the catalogue given to it holds for that category
// (data file vodnc/catalogue.json: {"categories": {"CATEGORYID": [...]}, "items": {"CATEGORYID": [...]}}, entries
// in the service's own fields): its child categories as {"Status": 0, "Data": [...]}, or its programmes as
// {"Status": 0, "Data": {"Elements": [...]}}; a programme's details (SERVICEPATH/contentDetails/ACCOUNTID/ID) with
// what "contentDetails" holds for ID, and a series' episodes (SERVICEPATH/episodes/ACCOUNTID/ID/0/120) with what
// "episodes" holds for ID, as {"Status": 0, "Data": ...}; a request without an account id, or for a category or
// programme it does not know, gets a status of 1 and no data.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NcVodServer implements StandInServer.Handler {

    private final File file;

    /** Serves the catalogue of this data file. */
    public NcVodServer(File file) {
        this.file = file;
    }

    private static final Pattern TILES = Pattern.compile("/([A-Za-z]+)/([^/]*)/0/([^/]+)/");

    private static final Pattern DETAILS = Pattern.compile("/(contentDetails|episodes)/([^/]*)/([^/]+)");

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        exchange.getRequestBody().close();
        Matcher tiles = TILES.matcher(path);
        Matcher details = DETAILS.matcher(path);
        JsonObject body = new JsonObject();
        JsonElement children = null;
        if (details.find() && !details.group(2).isEmpty() && !"null".equals(details.group(2))) {
            JsonObject catalogue = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            children = catalogue.has(details.group(1)) ? catalogue.getAsJsonObject(details.group(1)).get(details.group(3)) : null;
        } else if (tiles.find() && !tiles.group(2).isEmpty() && !"null".equals(tiles.group(2))) {
            JsonObject catalogue = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            children = catalogue.getAsJsonObject("categories").get(tiles.group(3));
            JsonElement items = catalogue.has("items") ? catalogue.getAsJsonObject("items").get(tiles.group(3)) : null;
            if (children == null && items != null) {
                JsonObject elements = new JsonObject();
                elements.add("Elements", items);
                children = elements;
            }
        }
        body.addProperty("Status", children != null ? 0 : 1);
        body.add("Data", children != null ? children : new JsonArray());
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
