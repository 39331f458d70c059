// Stand-in for the attached-devices commands of the VOD commerce web service (.../servlet/mListAttachedDevicesAuthent and
// mDestroyDeviceAuthent, XML): lists the devices attached to the account whose CAS token (token, tokenNC or tokenMobile)
// the AccountServer issued, from the account's "devices" (id, desc, os), and detaches one; an unknown token or device is
// refused. It keeps the detached devices per account; every other command goes to the commerce handler it wraps.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachedDevicesServer implements StandInServer.Handler {

    private final AccountServer accounts;
    private final VodCommerceServer commerce;
    /** The device ids detached, per login. */
    private final Map<String, Set<String>> detached = new ConcurrentHashMap<>();

    public AttachedDevicesServer(AccountServer accounts, VodCommerceServer commerce) {
        this.accounts = accounts;
        this.commerce = commerce;
    }

    /** The commerce handler it wraps (tests reach the orders and payments through it). */
    public StandInServer.Handler commerce() {
        return commerce;
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        String command = path.substring(path.lastIndexOf('/') + 1);
        if (!command.equals("mListAttachedDevicesAuthent") && !command.equals("mDestroyDeviceAuthent")) {
            commerce.respond(path, exchange, server);
            return;
        }
        Map<String, String> query = VodCommerceServer.query(exchange.getRequestURI().getRawQuery());
        String token = query.get("token") != null ? query.get("token") : query.get("tokenNC") != null ? query.get("tokenNC") : query.get("tokenMobile");
        JSONObject account = accounts.account(token);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (account == null) {
            error(xml, command, "_ERR_USER_AUTHORITY", "Not signed in");
        } else {
            Set<String> gone = detached.computeIfAbsent(account.optString("login"), k -> ConcurrentHashMap.newKeySet());
            JSONArray devices = account.optJSONArray("devices");
            if (command.equals("mListAttachedDevicesAuthent")) {
                xml.append("<response><user>");
                for (int i = 0; devices != null && i < devices.length(); i++) {
                    JSONObject device = devices.optJSONObject(i);
                    if (!gone.contains(device.optString("id"))) {
                        xml.append("<device deviceId=\"").append(escape(device.optString("id"))).append("\"><deviceDesc>")
                                .append(escape(device.optString("desc"))).append("</deviceDesc><deviceOs>")
                                .append(escape(device.optString("os"))).append("</deviceOs></device>");
                    }
                }
                xml.append("</user></response>");
            } else {
                String id = query.get("deviceId");
                boolean attached = false;
                for (int i = 0; devices != null && i < devices.length(); i++) {
                    attached |= devices.optJSONObject(i).optString("id").equals(id) && !gone.contains(id);
                }
                if (attached) {
                    gone.add(id);
                    xml.append("<response><data sucess=\"true\"/></response>");
                } else {
                    error(xml, command, "_ERR_DEVICE_NOT_FOUND", "No attached device " + id);
                }
            }
        }
        StandInServer.send(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(StringBuilder xml, String command, String key, String text) {
        xml.append("<response error=\"true\"><error><originatingCommand>").append(command).append("</originatingCommand><messageKey>")
                .append(key).append("</messageKey><message>").append(escape(text)).append("</message></error></response>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
