// Stand-in for the WSAE web services (XML, one request parameter "method" a service): the application settings of
// the signed-in user (DIR/settings.json: offer, unless the account of the CAS token given has its own, the bundles
// the user may watch and the tech ids of the channels with live restart), the bundles, channels and genres
// of the line-up (DIR/lineup.json), the streaming tokens of a channel (refused when none of its bundles is open to the
// user), the programmes of channels over a time range or of broadcast ids (from the guide given to it) and the universes
// (DIR/universes.xml);
// and the replay (catch-up) catalogue of DIR/replay.json: its bundles' category tree, a category's programmes, a
// programme's details and its streaming tokens (refused when the programme's bundle is not open to the user); and the
// TV options (channel packs) of DIR/options.json, to signed-in users (others get the service's numeric code 831, sign-in
// needed, as they do for the application settings); and the light user profile (UPS) of the account whose CAS token is
// given, from the accounts of the AccountServer that issued it (an unknown token is refused with code 036). Failures
// carry the numeric codes the app reads; an unknown method, channel, category or programme and missing dates keep word
// codes, the app giving those meanings no number.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WsaeServer implements StandInServer.Handler {

    private final File dir;
    private final File guideFile;
    private AccountServer accounts;

    public WsaeServer(File dir, File guideFile) {
        this.dir = dir;
        this.guideFile = guideFile;
    }

    /** The account server whose tokens and accounts the user profile (getUpsLight) answers from. */
    public void accounts(AccountServer accounts) {
        this.accounts = accounts;
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        Map<String, String> query = GaiaLiveServer.query(exchange.getRequestURI().getRawQuery());
        String method = String.valueOf(query.get("method"));
        StringBuilder xml = new StringBuilder();
        boolean signedIn = query.containsKey("token") || query.containsKey("tokenMobile") || query.containsKey("tokenNC");
        if (method.equals("getUniverses")) {
            StandInServer.send(exchange, 200, "text/xml; charset=iso-8859-1", Files.readAllBytes(new File(dir, "universes.xml").toPath()));
            return;
        } else if (method.equals("getApplicationSettings")) {
            if (!signedIn) {
                failure(xml, method, "831", "No account");
            } else {
                JSONObject account = accounts == null ? null : accounts.account(query.get("token"));
                settings(xml, json("settings.json"), account == null ? null : account.optString("offer", null));
            }
        } else if (method.equals("getBundlesAndChannelsAndTvGenres")) {
            lineup(xml, json("lineup.json"));
        } else if (method.equals("getStreamingToken") && query.containsKey("vId")) {
            replayStreams(xml, query.get("vId"), signedIn);
        } else if (method.equals("getStreamingToken")) {
            streams(xml, query.get("cId"), signedIn);
        } else if (method.equals("getVODCategories")) {
            replayCategories(xml, query.get("bundleId"));
        } else if (method.equals("getVODCategoryDetails")) {
            replayCategory(xml, query.get("categoryId"));
        } else if (method.equals("getVODDetails")) {
            replayItem(xml, query.get("vodId"));
        } else if (method.equals("getProgTVDetails") && query.containsKey("pgmId")) {
            programsById(xml, query.get("pgmId"));
        } else if (method.equals("getProgTVDetails")) {
            programs(xml, query);
        } else if (method.equals("getOptions")) {
            if (!signedIn) {
                failure(xml, method, "831", "No account");
            } else {
                options(xml, query.get("appId"));
            }
        } else if (method.equals("getUpsLight")) {
            JSONObject account = accounts == null ? null : accounts.account(query.containsKey("tokenMobile") ? query.get("tokenMobile") : query.get("token"));
            if (account == null) {
                failure(xml, method, "036", "Unknown token");
            } else {
                ups(xml, account);
            }
        } else {
            failure(xml, method, "UNKNOWN_METHOD", method);
        }
        String body = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><service>" + xml + "</service>";
        StandInServer.send(exchange, 200, "text/xml; charset=iso-8859-1", body.getBytes(StandardCharsets.ISO_8859_1));
    }

    private JsonObject json(String name) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void start(StringBuilder xml, String method, int version) {
        xml.append("<response id=\"1\" status=\"success\" version=\"").append(version).append("\"><method-name>")
                .append(method).append("</method-name>");
    }

    private static void failure(StringBuilder xml, String method, String code, String explanation) {
        xml.append("<response id=\"1\" status=\"failure\" version=\"1\"><method-name>").append(method).append("</method-name><err-code>")
                .append(code).append("</err-code><err-explanation>").append(escape(explanation)).append("</err-explanation></response>");
    }

    private static void element(StringBuilder xml, String name, Object text) {
        xml.append('<').append(name).append('>').append(escape(String.valueOf(text))).append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null ? "" : value.getAsString();
    }

    private void settings(StringBuilder xml, JsonObject settings, String offer) {
        start(xml, "getApplicationSettings", settings.get("version").getAsInt());
        xml.append("<offer id=\"").append(offer != null ? offer : text(settings, "offer")).append("\"/>");
        if (settings.has("startover")) {
            xml.append("<start-over>");
            for (JsonElement techId : settings.getAsJsonArray("startover")) {
                element(xml, "tech-id", techId.getAsString());
            }
            xml.append("</start-over>");
        }
        xml.append("<bundles bearer=\"UMTS\">");
        for (JsonElement element : settings.getAsJsonArray("bundles")) {
            JsonObject bundle = element.getAsJsonObject();
            xml.append("<bundle id=\"").append(text(bundle, "id")).append("\" version-cache=\"1\" hasAccess=\"")
                    .append(bundle.get("access").getAsBoolean()).append("\" display=\"true\" identity=\"landline\" drm=\"false\"/>");
        }
        xml.append("</bundles></response>");
    }

    /**
     * The light user profile of an account: its names, e-mail and mobile number, the profile fields of its first
     * fixed line (of its first mobile line when it has none), one ligne-fixe or ligne-mobile per line of its
     * profile, the NC default profile's token, and the account's wholesale, ott, ottId and srr fields when it has them.
     */
    private static void ups(StringBuilder xml, JSONObject account) {
        JSONObject profile = account.optJSONObject("profile");
        JSONArray fixed = profile.optJSONArray("lignesFixes");
        JSONArray mobiles = profile.optJSONArray("lignesMobiles");
        start(xml, "getUpsLight", 1);
        xml.append("<ups>");
        element(xml, "msisdn", account.optString("msisdn"));
        element(xml, "nom", profile.optString("nom"));
        element(xml, "prenom", profile.optString("prenom"));
        element(xml, "emailsprimaire", account.optString("email"));
        JSONObject first = fixed != null ? fixed.optJSONObject(0) : mobiles == null ? null : mobiles.optJSONObject(0);
        if (first != null) {
            element(xml, "type-csu", first.optString("typeCSU"));
            element(xml, "profil-psw", first.optString("profilPSW"));
            element(xml, "crmid", first.optString("crmid"));
        }
        JSONObject nc = account.optJSONObject("nc");
        JSONArray profiles = nc == null ? null : nc.optJSONArray("Profiles");
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            if (profiles.optJSONObject(i).optBoolean("isDefault")) {
                element(xml, "profileToken", profiles.optJSONObject(i).optString("ProfileToken"));
            }
        }
        xml.append("<lignes>");
        for (int i = 0; fixed != null && i < fixed.length(); i++) {
            element(xml, "ligne-fixe", fixed.optJSONObject(i).optString("ndi"));
        }
        for (int i = 0; mobiles != null && i < mobiles.length(); i++) {
            element(xml, "ligne-mobile", mobiles.optJSONObject(i).optString("msisdn"));
        }
        xml.append("</lignes>");
        if (account.has("wholesale")) {
            element(xml, "iswholesale", account.optBoolean("wholesale"));
        }
        element(xml, "isOTT", account.optBoolean("ott"));
        if (account.has("ottId")) {
            element(xml, "idOTT", account.optString("ottId"));
        }
        element(xml, "isSRR", account.optBoolean("srr"));
        xml.append("</ups></response>");
    }

    /**
     * The TV options (channel packs) of DIR/options.json, their images tagged for the requesting application. An
     * option whose bundles are all open to the user (settings.json) is one the user has: it is sent with reference 7
     * (subscribed, may be ended); the others keep the reference that offers them.
     */
    private void options(StringBuilder xml, String appId) throws IOException {
        JsonObject options = json("options.json");
        Set<String> open = openBundles();
        start(xml, "getOptions", options.get("version").getAsInt());
        xml.append("<options>");
        for (JsonElement element : options.getAsJsonArray("options")) {
            JsonObject option = element.getAsJsonObject();
            boolean subscribed = true;
            for (JsonElement bundle : option.getAsJsonArray("bundles")) {
                subscribed &= open.contains(bundle.getAsString());
            }
            xml.append("<option id=\"").append(text(option, "id")).append("\">");
            element(xml, "name", text(option, "name"));
            element(xml, "description", text(option, "description"));
            element(xml, "price", text(option, "price"));
            element(xml, "categorie", text(option, "category"));
            element(xml, "reference", subscribed ? "7" : text(option, "reference"));
            element(xml, "ordre", text(option, "order"));
            xml.append("<image app-id=\"").append(escape(String.valueOf(appId))).append("\">");
            element(xml, "img-name", text(option, "image"));
            xml.append("</image><bundles>");
            for (JsonElement bundle : option.getAsJsonArray("bundles")) {
                xml.append("<bundle id=\"").append(bundle.getAsString()).append("\"/>");
            }
            xml.append("</bundles>");
            element(xml, "active", text(option, "active"));
            xml.append("</option>");
        }
        xml.append("</options></response>");
    }

    private void lineup(StringBuilder xml, JsonObject lineup) {
        start(xml, "getBundlesAndChannelsAndTvGenres", lineup.get("version").getAsInt());
        xml.append("<genres-tv>");
        for (JsonElement element : lineup.getAsJsonArray("genres")) {
            JsonObject genre = element.getAsJsonObject();
            xml.append("<genre-tv id=\"").append(text(genre, "id")).append("\">");
            element(xml, "name", text(genre, "name"));
            element(xml, "order", text(genre, "order"));
            xml.append("</genre-tv>");
        }
        xml.append("</genres-tv><bundles>");
        for (JsonElement element : lineup.getAsJsonArray("bundles")) {
            JsonObject bundle = element.getAsJsonObject();
            xml.append("<bundle id=\"").append(text(bundle, "id")).append("\">");
            element(xml, "name", text(bundle, "name"));
            element(xml, "order", text(bundle, "order"));
            element(xml, "type", bundle.has("type") ? text(bundle, "type") : "live");
            element(xml, "main-display", bundle.has("mainDisplay") ? text(bundle, "mainDisplay") : "true");
            if (bundle.has("legal")) {
                element(xml, "mentions-legales", text(bundle, "legal"));
            }
            xml.append("</bundle>");
        }
        xml.append("</bundles><channels>");
        for (JsonElement element : lineup.getAsJsonArray("channels")) {
            JsonObject channel = element.getAsJsonObject();
            xml.append("<channel id=\"").append(text(channel, "id")).append("\">");
            element(xml, "name", text(channel, "name"));
            xml.append("<image type=\"100x100\">");
            element(xml, "img-name", text(channel, "logo"));
            xml.append("</image>");
            element(xml, "epg-id", text(channel, "epgId"));
            element(xml, "tech-id", text(channel, "techId"));
            element(xml, "reserved1", text(channel, "order"));
            element(xml, "numNC", text(channel, "order"));
            xml.append("<bundles>");
            int order = 0;
            for (JsonElement bundle : channel.getAsJsonArray("bundles")) {
                xml.append("<bundle id=\"").append(bundle.getAsString()).append("\">");
                element(xml, "channel-bundle-id", text(channel, "order"));
                element(xml, "channel-order", ++order);
                element(xml, "channel-thematic", text(channel, "thematic"));
                xml.append("</bundle>");
            }
            xml.append("</bundles><available-formats>");
            for (JsonElement bearer : channel.getAsJsonArray("bearers")) {
                xml.append("<format bearer=\"").append(bearer.getAsString()).append("\" debit=\"2000\"/>");
            }
            xml.append("</available-formats></channel>");
        }
        xml.append("</channels></response>");
    }

    /** The streaming tokens of the channel whose channel-bundle-id (its order in the line-up) the app asks. */
    private void streams(StringBuilder xml, String channelId, boolean signedIn) throws IOException {
        JsonObject channel = null;
        for (JsonElement element : json("lineup.json").getAsJsonArray("channels")) {
            if (text(element.getAsJsonObject(), "order").equals(channelId)) {
                channel = element.getAsJsonObject();
            }
        }
        Set<String> open = openBundles();
        boolean allowed = false;
        if (channel != null) {
            for (JsonElement bundle : channel.getAsJsonArray("bundles")) {
                allowed |= open.contains(bundle.getAsString());
            }
        }
        if (channel == null) {
            failure(xml, "getStreamingToken", "UNKNOWN_CHANNEL", "No channel " + channelId);
        } else if (!signedIn || !allowed) {
            failure(xml, "getStreamingToken", "810", "Channel " + channelId + " is not in the subscription");
        } else {
            tokens(xml, channel);
        }
    }

    private Set<String> openBundles() throws IOException {
        Set<String> open = new HashSet<>();
        for (JsonElement element : json("settings.json").getAsJsonArray("bundles")) {
            if (element.getAsJsonObject().get("access").getAsBoolean()) {
                open.add(text(element.getAsJsonObject(), "id"));
            }
        }
        return open;
    }

    private static void tokens(StringBuilder xml, JsonObject content) {
        start(xml, "getStreamingToken", 1);
        xml.append("<tokens><token identity=\"landline\">");
        for (JsonElement element : content.getAsJsonArray("streams")) {
            JsonObject stream = element.getAsJsonObject();
            xml.append("<stream-url>");
            element(xml, "format", text(stream, "format"));
            element(xml, "url", text(stream, "url"));
            xml.append("</stream-url>");
        }
        xml.append("</token></tokens></response>");
    }

    /** The replay catalogue's bundles (all, or the one asked for) with their category trees, fields before children. */
    private void replayCategories(StringBuilder xml, String bundleId) throws IOException {
        JsonObject replay = json("replay.json");
        start(xml, "getVODCategories", replay.get("version").getAsInt());
        xml.append("<bundles>");
        for (JsonElement element : replay.getAsJsonArray("bundles")) {
            JsonObject bundle = element.getAsJsonObject();
            if (bundleId == null || bundleId.equals(text(bundle, "id"))) {
                xml.append("<bundle id=\"").append(text(bundle, "id")).append("\">");
                categories(xml, bundle.getAsJsonArray("categories"));
                xml.append("</bundle>");
            }
        }
        xml.append("</bundles></response>");
    }

    private static void categories(StringBuilder xml, JsonArray categories) {
        xml.append("<categories>");
        for (JsonElement element : categories) {
            JsonObject category = element.getAsJsonObject();
            xml.append("<category id=\"").append(text(category, "id")).append("\" type=\"").append(text(category, "type"))
                    .append("\" nb-emphases=\"0\" activation=\"true\">");
            element(xml, "title", text(category, "title"));
            element(xml, "summary", text(category, "summary"));
            element(xml, "img-name", text(category, "image"));
            element(xml, "order", text(category, "order"));
            if (category.has("categories")) {
                categories(xml, category.getAsJsonArray("categories"));
            }
            xml.append("</category>");
        }
        xml.append("</categories>");
    }

    /** A category of the replay catalogue with its programmes, or a failure for an unknown id. */
    private void replayCategory(StringBuilder xml, String categoryId) throws IOException {
        JsonObject[] found = new JsonObject[2];
        find(json("replay.json"), categoryId, found);
        if (found[0] == null) {
            failure(xml, "getVODCategoryDetails", "UNKNOWN_CATEGORY", "No category " + categoryId);
            return;
        }
        start(xml, "getVODCategoryDetails", 1);
        xml.append("<category id=\"").append(categoryId).append("\"><vods>");
        if (found[0].has("vods")) {
            for (JsonElement element : found[0].getAsJsonArray("vods")) {
                JsonObject vod = element.getAsJsonObject();
                xml.append("<vod id=\"").append(text(vod, "id")).append("\">");
                vodFields(xml, vod);
                xml.append("</vod>");
            }
        }
        xml.append("</vods></category></response>");
    }

    /** A programme's details: its category, texts, date, length, crew and tags (their ids are their labels); a failure for an unknown id. */
    private void replayItem(StringBuilder xml, String vodId) throws IOException {
        JsonObject[] found = new JsonObject[2];
        JsonObject vod = findVod(json("replay.json"), vodId, found);
        if (vod == null) {
            failure(xml, "getVODDetails", "UNKNOWN_VOD", "No programme " + vodId);
            return;
        }
        start(xml, "getVODDetails", 1);
        xml.append("<vod id=\"").append(vodId).append("\" parent-category-id=\"").append(text(found[0], "id")).append("\">");
        vodFields(xml, vod);
        element(xml, "long-summary", text(vod, "longSummary"));
        element(xml, "genre-tv", text(vod, "genre"));
        xml.append("<peoples>");
        for (String function : new String[] {"director", "actor"}) {
            if (vod.has(function + "s")) {
                for (JsonElement person : vod.getAsJsonArray(function + "s")) {
                    xml.append("<people>");
                    element(xml, "function", function);
                    element(xml, "lastname", person.getAsString());
                    xml.append("</people>");
                }
            }
        }
        xml.append("</peoples>");
        if (vod.has("tags")) {
            xml.append("<tags>");
            for (JsonElement tag : vod.getAsJsonArray("tags")) {
                xml.append("<tag id=\"").append(escape(tag.getAsString())).append("\"/>");
            }
            xml.append("</tags>");
        }
        xml.append("</vod></response>");
    }

    private static void vodFields(StringBuilder xml, JsonObject vod) {
        element(xml, "title", text(vod, "title"));
        element(xml, "summary", text(vod, "summary"));
        element(xml, "img-name", text(vod, "image"));
        element(xml, "diffusion-date", text(vod, "date"));
        element(xml, "duration", text(vod, "duration"));
    }

    /** A programme's streaming tokens, when its bundle is open to the signed-in user. */
    private void replayStreams(StringBuilder xml, String vodId, boolean signedIn) throws IOException {
        JsonObject[] found = new JsonObject[2];
        JsonObject vod = findVod(json("replay.json"), vodId, found);
        if (vod == null) {
            failure(xml, "getStreamingToken", "UNKNOWN_VOD", "No programme " + vodId);
        } else if (!signedIn || !openBundles().contains(text(found[1], "id"))) {
            failure(xml, "getStreamingToken", "NO_RIGHTS", "Programme " + vodId + " is not in the subscription");
        } else {
            tokens(xml, vod);
        }
    }

    /** Looks for the category of the given id in the catalogue; found[0] the category (null if none), found[1] its bundle. */
    private static void find(JsonObject replay, String categoryId, JsonObject[] found) {
        for (JsonElement element : replay.getAsJsonArray("bundles")) {
            found[1] = element.getAsJsonObject();
            if (find(found[1].getAsJsonArray("categories"), categoryId, found)) {
                return;
            }
        }
        found[0] = null;
    }

    private static boolean find(JsonArray categories, String categoryId, JsonObject[] found) {
        for (JsonElement element : categories) {
            JsonObject category = element.getAsJsonObject();
            if (text(category, "id").equals(categoryId)) {
                found[0] = category;
                return true;
            }
            if (category.has("categories") && find(category.getAsJsonArray("categories"), categoryId, found)) {
                return true;
            }
        }
        return false;
    }

    /** Looks for the programme of the given id; found[0] its category, found[1] its bundle. */
    private static JsonObject findVod(JsonObject replay, String vodId, JsonObject[] found) {
        for (JsonElement element : replay.getAsJsonArray("bundles")) {
            found[1] = element.getAsJsonObject();
            JsonObject vod = findVod(found[1].getAsJsonArray("categories"), vodId, found);
            if (vod != null) {
                return vod;
            }
        }
        return null;
    }

    private static JsonObject findVod(JsonArray categories, String vodId, JsonObject[] found) {
        for (JsonElement element : categories) {
            JsonObject category = element.getAsJsonObject();
            if (category.has("vods")) {
                for (JsonElement vod : category.getAsJsonArray("vods")) {
                    if (text(vod.getAsJsonObject(), "id").equals(vodId)) {
                        found[0] = category;
                        return vod.getAsJsonObject();
                    }
                }
            }
            if (category.has("categories")) {
                JsonObject vod = findVod(category.getAsJsonArray("categories"), vodId, found);
                if (vod != null) {
                    return vod;
                }
            }
        }
        return null;
    }

    private void programs(StringBuilder xml, Map<String, String> query) throws IOException {
        long from;
        long to;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
            from = format.parse(query.get("startDate")).getTime() / 1000;
            to = format.parse(query.get("endDate")).getTime() / 1000;
        } catch (ParseException | NullPointerException e) {
            failure(xml, "getProgTVDetails", "BAD_PARAMETERS", "startDate and endDate are required");
            return;
        }
        List<String> epgIds = Arrays.asList(String.valueOf(query.get("epgId")).split(","));
        start(xml, "getProgTVDetails", 1);
        for (GuideData.Channel channel : new GuideData(guideFile).channels) {
            if (!epgIds.contains(String.valueOf(channel.epgId))) {
                continue;
            }
            xml.append("<channel epg-id=\"").append(channel.epgId).append("\"><programs>");
            for (GuideData.Broadcast broadcast : channel.broadcasts) {
                if (broadcast.start < to && broadcast.end > from) {
                    program(xml, broadcast);
                }
            }
            xml.append("</programs></channel>");
        }
        xml.append("</response>");
    }

    /** The programmes of these broadcast ids (comma-separated), under their channels. */
    private void programsById(StringBuilder xml, String ids) throws IOException {
        List<String> wanted = Arrays.asList(ids.split(","));
        start(xml, "getProgTVDetails", 1);
        for (GuideData.Channel channel : new GuideData(guideFile).channels) {
            xml.append("<channel epg-id=\"").append(channel.epgId).append("\"><programs>");
            for (GuideData.Broadcast broadcast : channel.broadcasts) {
                if (wanted.contains(String.valueOf(broadcast.id))) {
                    program(xml, broadcast);
                }
            }
            xml.append("</programs></channel>");
        }
        xml.append("</response>");
    }

    private static void program(StringBuilder xml, GuideData.Broadcast broadcast) {
        xml.append("<program id=\"").append(broadcast.id).append("\" unique-id=\"").append(broadcast.id).append("\">");
        element(xml, "title", broadcast.text("title"));
        element(xml, "genre-tv", broadcast.text("category"));
        if (broadcast.text("synopsis") != null) {
            element(xml, "long-summary", broadcast.text("synopsis"));
        }
        element(xml, "datetime-timestamp", broadcast.start);
        element(xml, "length", broadcast.end - broadcast.start);
        element(xml, "hd", "true");
        xml.append("<start-over active=\"true\" controls=\"true\"/></program>");
    }
}
