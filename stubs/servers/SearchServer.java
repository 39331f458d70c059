// Stand-in for the programme search service (UrlBuilder.searchUrl: q, fq=media-type:... and fq=bundle:"...", rows or
// group.limit): searches the titles (case and accents ignored) of the guide given to it (media type tv_live: its
// broadcasts, id, title, genre, channel and start) and of the replay catalogue of DIR/replay.json (media type
// video_catch-up: its programmes, with the title of their category, their category and bundle), and answers the
// matching ones as <doc> elements of <str name="..."> fields, at most rows of each type asked for.
package servers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SearchServer implements StandInServer.Handler {

    private final File dir;
    private final File guideFile;

    public SearchServer(File dir, File guideFile) {
        this.dir = dir;
        this.guideFile = guideFile;
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        String q = "";
        String mediaType = null;
        String bundle = null;
        int rows = 10;
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (name.equals("q")) {
                q = fold(value);
            } else if (name.equals("rows") || name.equals("group.limit")) {
                rows = Integer.parseInt(value);
            } else if (name.equals("fq") && value.startsWith("media-type:")) {
                mediaType = value.substring("media-type:".length());
            } else if (name.equals("fq") && value.startsWith("bundle:")) {
                bundle = value.substring("bundle:".length()).replace("\"", "");
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><service><response id=\"1\" status=\"success\" version=\"1\">"
                + "<method-name>search</method-name><result>");
        if (!q.trim().isEmpty() && (mediaType == null || mediaType.equals("tv_live"))) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.FRANCE);
            iso.setTimeZone(TimeZone.getTimeZone("GMT"));
            int found = 0;
            for (GuideData.Channel channel : new GuideData(guideFile).channels) {
                for (GuideData.Broadcast broadcast : channel.broadcasts) {
                    if (found < rows && fold(broadcast.text("title")).contains(q)) {
                        found++;
                        xml.append("<doc>");
                        str(xml, "id", broadcast.id);
                        str(xml, "title", broadcast.text("title"));
                        str(xml, "media-type", "tv_live");
                        str(xml, "genre-tv", broadcast.text("category"));
                        str(xml, "epg-id", channel.epgId);
                        str(xml, "diffusion-date", iso.format(new Date(broadcast.start * 1000)));
                        xml.append("</doc>");
                    }
                }
            }
        }
        if (!q.trim().isEmpty() && (mediaType == null || mediaType.equals("video_catch-up"))) {
            JsonObject replay = new JsonParser().parse(new String(Files.readAllBytes(new File(dir, "replay.json").toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            int[] found = {0};
            for (JsonElement element : replay.getAsJsonArray("bundles")) {
                JsonObject object = element.getAsJsonObject();
                if (bundle == null || bundle.equals(object.get("id").getAsString())) {
                    catchUp(xml, object.get("id").getAsString(), object, q, rows, found);
                }
            }
        }
        xml.append("</result></response></service>");
        StandInServer.send(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The matching programmes of a category and of its sub-categories. */
    private static void catchUp(StringBuilder xml, String bundle, JsonObject category, String q, int rows, int[] found) {
        if (category.has("vods")) {
            for (JsonElement element : category.getAsJsonArray("vods")) {
                JsonObject vod = element.getAsJsonObject();
                if (found[0] < rows && fold(vod.get("title").getAsString()).contains(q)) {
                    found[0]++;
                    xml.append("<doc>");
                    str(xml, "id", vod.get("id").getAsString());
                    str(xml, "title", vod.get("title").getAsString());
                    str(xml, "category", category.get("title").getAsString());
                    str(xml, "media-type", "video_catch-up");
                    str(xml, "img-name", vod.get("image").getAsString());
                    str(xml, "genre-tv", vod.get("genre").getAsString());
                    str(xml, "diffusion-date", isoDate(vod.get("date").getAsString()));
                    str(xml, "category-id", category.get("id").getAsString());
                    str(xml, "bundle-id", bundle);
                    xml.append("</doc>");
                }
            }
        }
        if (category.has("categories")) {
            for (JsonElement element : category.getAsJsonArray("categories")) {
                catchUp(xml, bundle, element.getAsJsonObject(), q, rows, found);
            }
        }
    }

    /** A catalogue date (Paris time) as the service's GMT ISO date. */
    private static String isoDate(String date) {
        try {
            SimpleDateFormat paris = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            paris.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.FRANCE);
            iso.setTimeZone(TimeZone.getTimeZone("GMT"));
            return iso.format(paris.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    private static String fold(String text) {
        return Normalizer.normalize(String.valueOf(text), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static void str(StringBuilder xml, String name, Object text) {
        xml.append("<str name=\"").append(name).append("\">").append(String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;"))
                .append("</str>");
    }
}
