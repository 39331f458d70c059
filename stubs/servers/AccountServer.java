// Stand-in for the operator's account services that the sign-in code calls: the CAS token service (a login and
// password in a Basic header give a token, a wrong password is refused), the account profile looked up with a
// token, and the password services (login check, e-mail token, password reset, password change). It keeps the
// accounts given to it (a JSON file: login, password, e-mail, mobile number and the profile the service returns)
// and the tokens it has issued. Its hosts are read from the app at run time and registered by StandIns.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer implements StandInServer.Handler {

    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The password resets asked for, as "login:medium". */
    public final List<String> resets = new CopyOnWriteArrayList<>();

    public AccountServer(File accountsFile) throws IOException {
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(accountsFile.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject account = list.getJSONObject(i);
                accounts.put(account.getString("login"), account);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        try {
            String basic = exchange.getRequestHeaders().getFirst("Authorization");
            String token = exchange.getRequestHeaders().getFirst("casauthenticationtoken");
            if (basic != null && basic.startsWith("Basic ")) {
                reply(exchange, 200, new JSONObject().put("createToken", createToken(basic.substring(6))));
            } else if (token != null) {
                String login = tokens.get(token);
                if (login == null) {
                    reply(exchange, 401, new JSONObject());
                } else {
                    reply(exchange, 200, new JSONObject().put("ficheAccountManagerAndroid", accounts.get(login).getJSONObject("profile")));
                }
            } else if ("POST".equals(exchange.getRequestMethod())) {
                JSONObject body = new JSONObject(read(exchange.getRequestBody()));
                JSONObject account = accounts.get(body.optString("login"));
                if (path.endsWith("/verifierLogin.json")) {
                    reply(exchange, 200, new JSONObject().put("ReponseGestionSecuriteVerifierLogin", account == null
                            ? new JSONObject().put("codeRetour", 2).put("exception", "LOGIN_INCONNU").put("libelleRetour", "unknown login")
                            : new JSONObject().put("codeRetour", 0).put("etat", "ACTIF")
                                    .put("emailNotification", account.optString("email")).put("msisdnNotification", account.optString("msisdn"))));
                } else if (path.endsWith("/creerToken.json")) {
                    reply(exchange, 200, new JSONObject().put("ReponseGestionTokenCreerToken", account == null
                            ? new JSONObject().put("codeRetour", 2).put("exception", "LOGIN_INCONNU").put("libelleRetour", "unknown login")
                            : new JSONObject().put("codeRetour", 0)));
                } else if (path.endsWith("/resetPassword.json")) {
                    if (account == null) {
                        reply(exchange, 200, new JSONObject().put("wsPasswordError", new JSONObject().put("code", "LOGIN_INCONNU").put("message", "unknown login")));
                    } else {
                        String medium = body.optString("notificationMedia");
                        resets.add(account.getString("login") + ":" + medium);
                        reply(exchange, 200, new JSONObject().put("notification", new JSONObject().put("notificationMedia", medium)
                                .put("notificationAdresse", "SMS".equals(medium) ? account.optString("msisdn") : account.optString("email"))));
                    }
                } else if (path.endsWith("/changePassword.json")) {
                    if (account == null || !account.getString("password").equals(body.optString("currentPassword"))) {
                        reply(exchange, 200, new JSONObject().put("wsPasswordError", new JSONObject().put("code", "MOT_DE_PASSE_INCORRECT").put("message", "wrong password")));
                    } else {
                        account.put("password", body.getString("newPassword"));
                        reply(exchange, 200, new JSONObject());
                    }
                } else {
                    StandInServer.send(exchange, 404, "text/plain", new byte[0]);
                }
            } else {
                StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            StandInServer.send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The account a token issued here belongs to, or null. */
    public JSONObject account(String token) {
        String login = token == null ? null : tokens.get(token);
        return login == null ? null : accounts.get(login);
    }

    /** A token for the login and password of the Basic header, or the refusal the token service gives. */
    private JSONObject createToken(String basic) throws JSONException {
        String[] credentials = new String(android.util.Base64.decode(basic, android.util.Base64.DEFAULT), StandardCharsets.UTF_8).split(":", 2);
        JSONObject account = accounts.get(credentials[0]);
        if (account == null || credentials.length < 2 || !account.getString("password").equals(credentials[1])) {
            return new JSONObject().put("code", "BAD_CREDENTIALS_EXCEPTION").put("message", "bad login or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, credentials[0]);
        return new JSONObject().put("token", token);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        StandInServer.send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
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
