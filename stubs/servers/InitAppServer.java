// Stand-in for the management SDK's init server (the InitApp call of the start modules): it takes the app's
// ciphered, gzipped <initApp> request, reads the application version and the device name from it, and answers the
// compatibility check: NOT_COMPATIBLE for a black-listed version, SHOULD_WORK for a grey-listed device,
// MUST_UPGRADE below the minimum version, SHOULD_UPGRADE below the latest one, else OK; with the server time and
// the configuration params. The lists come from the settings the start command or a test gives. Its host also takes
// the SDK's update and report requests (UpdateClient, ReportUploader), which get the same answer.
package servers;

import android.app.ActivityThread;

import com.sun.net.httpserver.HttpExchange;
import com.welvelia.android.common.BaseApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class InitAppServer implements StandInServer.Handler {

    private final String appKey;
    private final Properties settings;
    /** The requests received, newest last: application version of each. */
    public final java.util.List<String> versions = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * @param appKey   the key the app ciphers its requests with
     * @param settings "blacklist" and "greylist" (comma-separated versions / device names), "min" and "latest"
     *                 versions, "message" texts, and "param.KEY" configuration params
     */
    public InitAppServer(String appKey, Properties settings) {
        this.appKey = appKey;
        this.settings = settings;
    }

    /** Keyed with the running app's own key, as its application gives it (BaseApplication.getAppKey). */
    public InitAppServer(Properties settings) {
        this(null, settings);
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String request;
        try {
            request = new String(gunzip(decipher(readAll(exchange.getRequestBody()))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            StandInServer.send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String version = attribute(request, "appV");
        String device = attribute(request, "dvName");
        versions.add(version);
        String action;
        if (listed("blacklist", version)) {
            action = "NOT_COMPATIBLE";
        } else if (listed("greylist", device)) {
            action = "SHOULD_WORK";
        } else if (compare(version, settings.getProperty("min")) < 0) {
            action = "MUST_UPGRADE";
        } else if (compare(version, settings.getProperty("latest")) < 0) {
            action = "SHOULD_UPGRADE";
        } else {
            action = "OK";
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
        xml.append("<response ts=\"").append(System.currentTimeMillis() / 1000L).append("\">");
        xml.append("<check><action>").append(action).append("</action>");
        String message = settings.getProperty("message." + action);
        if (message != null) {
            xml.append("<message>").append(escape(message)).append("</message>");
        }
        if (action.endsWith("UPGRADE")) {
            xml.append("<url>").append(escape(settings.getProperty("url", ""))).append("</url>");
        }
        xml.append("</check><conf>");
        for (Map.Entry<String, String> param : params().entrySet()) {
            xml.append("<param k=\"").append(escape(param.getKey())).append("\" v=\"").append(escape(param.getValue()))
                    .append("\"/>");
        }
        xml.append("</conf></response>");
        StandInServer.send(exchange, 200, "text/xml; charset=ISO-8859-1", xml.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private Map<String, String> params() {
        Map<String, String> params = new LinkedHashMap<>();
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("param.")) {
                params.put(name.substring(6), settings.getProperty(name));
            }
        }
        return params;
    }

    private boolean listed(String list, String value) {
        for (String item : settings.getProperty(list, "").split(",")) {
            if (!item.trim().isEmpty() && item.trim().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Compares dotted versions number by number; a missing bound compares as lower. */
    static int compare(String a, String b) {
        if (b == null) {
            return 1;
        }
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private byte[] decipher(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        String key = appKey != null ? appKey : ((BaseApplication) ActivityThread.currentApplication()).getAppKey();
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String attribute(String xml, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=[\"']([^\"']*)[\"']").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
