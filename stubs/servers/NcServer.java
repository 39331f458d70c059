// Stand-in for the NC (set-top box operator) authentication service: an e-mail and password login, a login with
// a profile token, and the pairing of a box's smart card, each answered with the user's profile (Status 0) or an
// error status. It keeps the NC accounts given to it (the "nc" part of the accounts JSON file: id, names, profiles
// with their tokens, boxes with their smart cards) and refuses wrong passwords, unknown tokens and unknown cards.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NcServer implements StandInServer.Handler {

    /** Status of a refused login (bad credentials) and of an unknown token or card. */
    static final int BAD_CREDENTIALS = 51;
    static final int UNKNOWN = 57;

    private final List<JSONObject> accounts = new ArrayList<>();

    public NcServer(File accountsFile) throws IOException {
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(accountsFile.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject account = list.getJSONObject(i);
                if (account.has("nc")) {
                    accounts.add(account);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || exchange.getRequestHeaders().getFirst("Tvi-Authorization") == null) {
            StandInServer.send(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            JSONObject found = null;
            int refusal = UNKNOWN;
            for (JSONObject account : accounts) {
                JSONObject nc = account.getJSONObject("nc");
                if (request.has("login")) {
                    if (account.getString("login").equalsIgnoreCase(request.getString("login"))) {
                        refusal = BAD_CREDENTIALS;
                        if (account.getString("password").equals(request.optString("password"))) {
                            found = nc;
                        }
                    }
                } else if (request.has("ProfileToken")) {
                    if (contains(nc.getJSONArray("Profiles"), "ProfileToken", request.getString("ProfileToken"))) {
                        found = nc;
                    }
                } else if (contains(nc.getJSONArray("SetTopBoxes"), "SmartCardId", request.optString("smartCardId"))) {
                    found = nc;
                }
            }
            JSONObject reply = found != null
                    ? new JSONObject().put("Status", 0).put("Data", found)
                    : new JSONObject().put("Status", refusal).put("Data", new JSONObject());
            StandInServer.send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            StandInServer.send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean contains(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (value != null && value.equals(items.getJSONObject(i).optString(key))) {
                return true;
            }
        }
        return false;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
