// Stand-in for the PlayReady licence server of the stand-in media origin's protected content (a device-side DRM
// licence, the content's protection, not a purchase check): it answers the SOAP AcquireLicense challenge of the
// DRM agent with a licence for a key it holds, valid for the hours its key list (HOST/keys.properties under the
// server's data folder: KID=hours) gives, and with a SOAP fault for a key it does not hold or a request that is
// not a licence challenge.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenceServer implements StandInServer.Handler {

    private static final Pattern KID = Pattern.compile("<KID>([^<]+)</KID>");
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";

    private final String host;

    /** Serves the licences of the keys listed for host. */
    public LicenceServer(String host) {
        this.host = host;
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        String soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
        String challenge = read(exchange.getRequestBody());
        Matcher kid = KID.matcher(challenge);
        if (!"POST".equals(exchange.getRequestMethod()) || soapAction == null || !soapAction.endsWith("AcquireLicense")
                || !kid.find()) {
            fault(exchange, "0x8004C065", "Not a licence challenge");
            return;
        }
        Properties keys = new Properties();
        File list = new File(new File(server.root, host), "keys.properties");
        if (list.isFile()) {
            try (InputStream in = new FileInputStream(list)) {
                keys.load(in);
            }
        }
        String hours = keys.getProperty(kid.group(1).trim());
        if (hours == null) {
            fault(exchange, "0x8004C600", "No licence for key " + kid.group(1).trim());
            return;
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expiration = iso.format(new Date(System.currentTimeMillis() + Long.parseLong(hours.trim()) * 3600000L));
        String answer = ENVELOPE + "<AcquireLicenseResponse xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols\">"
                + "<AcquireLicenseResult><Response><LicenseResponse><Licenses><License>"
                + "<KID>" + kid.group(1).trim() + "</KID><Expiration>" + expiration + "</Expiration>"
                + "</License></Licenses></LicenseResponse></Response></AcquireLicenseResult></AcquireLicenseResponse>"
                + "</soap:Body></soap:Envelope>";
        StandInServer.send(exchange, 200, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void fault(HttpExchange exchange, String code, String message) throws IOException {
        String answer = ENVELOPE + "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + message + "</faultstring>"
                + "<detail><Exception><StatusCode>" + code + "</StatusCode><CustomData>" + message + "</CustomData>"
                + "</Exception></detail></soap:Fault></soap:Body></soap:Envelope>";
        StandInServer.send(exchange, 500, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
