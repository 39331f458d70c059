// Stand-in for the native PlayReady DRM agent (libplayready, which exists for Android devices only): the native
// methods of com.welvelia.android.drm.PlayReadyLibrary, run by the host (Robolectric) in their place. A plain
// agent: it reads the key id and licence server address of a PlayReady header, makes the licence challenge for
// them, takes the licences of a server's answer into its store (a file in the library's directory, so they
// outlive a restart), reports a stored licence's expiry, and lets data through for a key it holds a valid
// licence for (it deciphers nothing). A licence answer holds one <License> element per licence, with the key
// id in <KID> and the end of validity in <Expiration> (ISO 8601, UTC). It knows no secure clock server.
package natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(className = "com.welvelia.android.drm.PlayReadyLibrary", isInAndroidSdk = false)
public class ShadowPlayReadyLibrary {

    /** The PlayReady system id. */
    private static final byte[] SYSTEM_ID = {(byte) 0x9A, 0x04, (byte) 0xF0, 0x79, (byte) 0x98, 0x40, 0x42, (byte) 0x86,
            (byte) 0xAB, (byte) 0x92, (byte) 0xE6, 0x5B, (byte) 0xE0, (byte) 0x88, 0x5F, (byte) 0x95};
    /** Milliseconds from 1601-01-01 (FILETIME's start) to 1970-01-01. */
    private static final long FILETIME_EPOCH_OFFSET_MS = 11644473600000L;
    private static final Pattern KID = Pattern.compile("<KID>([^<]+)</KID>|<KID[^>]*VALUE=\"([^\"]+)\"");
    private static final Pattern LA_URL = Pattern.compile("<LA_URL>([^<]+)</LA_URL>");
    private static final Pattern LICENSE = Pattern.compile("<License>(.*?)</License>", Pattern.DOTALL);
    private static final Pattern EXPIRATION = Pattern.compile("<Expiration>([^<]+)</Expiration>");

    private static File store;
    private static final Properties licenses = new Properties();
    private static String kid;
    private static String licenseServerUrl;

    @Implementation
    protected static void registerNativesN() {
    }

    @Implementation
    protected static byte[] a() {
        return SYSTEM_ID.clone();
    }

    /** Opens the licence store of the directory. */
    @Implementation
    protected static synchronized boolean b(String path) {
        store = new File(path, "licenses.properties");
        licenses.clear();
        if (store.exists()) {
            try (InputStream in = new FileInputStream(store)) {
                licenses.load(in);
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    @Implementation
    protected static synchronized boolean ab() {
        store = null;
        licenses.clear();
        kid = null;
        licenseServerUrl = null;
        return true;
    }

    /** Takes the header (a PlayReady object or its bare WRMHEADER, UTF-16LE or UTF-8): false without a key id. */
    @Implementation
    protected static synchronized boolean aa(byte[] drmHeader) {
        String xml = new String(drmHeader, StandardCharsets.UTF_16LE);
        if (!xml.contains("<WRMHEADER")) {
            xml = new String(drmHeader, StandardCharsets.UTF_8);
        }
        Matcher kidMatch = KID.matcher(xml);
        Matcher urlMatch = LA_URL.matcher(xml);
        kid = kidMatch.find() ? (kidMatch.group(1) != null ? kidMatch.group(1) : kidMatch.group(2)).trim() : null;
        licenseServerUrl = urlMatch.find() ? urlMatch.group(1).trim().replace("&amp;", "&") : null;
        return kid != null;
    }

    /** The expiry of the stored licence for the header's key, as a FILETIME; 0 when none is valid now. */
    @Implementation
    protected static synchronized long c() {
        String expiry = kid != null ? licenses.getProperty(kid) : null;
        if (expiry == null || Long.parseLong(expiry) <= System.currentTimeMillis()) {
            return 0;
        }
        return (Long.parseLong(expiry) + FILETIME_EPOCH_OFFSET_MS) * 10000;
    }

    /** The licence challenge for the header's key, to its licence server, with the custom data given. */
    @Implementation
    protected static synchronized Object bb(String prefetchData) {
        if (kid == null || licenseServerUrl == null) {
            return null;
        }
        String challenge = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<AcquireLicense xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols\"><challenge><Challenge>"
                + "<KID>" + kid + "</KID>"
                + (prefetchData != null ? "<CustomData>" + escape(prefetchData) + "</CustomData>" : "")
                + "</Challenge></challenge></AcquireLicense></soap:Body></soap:Envelope>";
        return serverRequest(licenseServerUrl, challenge.getBytes(StandardCharsets.UTF_8));
    }

    /** Stores the licences of a licence server's answer; false for a SOAP fault or an unreadable expiry. */
    @Implementation
    protected static synchronized boolean ca(byte[] dataResponse) {
        String xml = new String(dataResponse, StandardCharsets.UTF_8);
        if (xml.contains(":Fault>") || xml.contains("<Fault>")) {
            return false;
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Matcher license = LICENSE.matcher(xml);
        try {
            while (license.find()) {
                Matcher kidMatch = KID.matcher(license.group(1));
                Matcher expiry = EXPIRATION.matcher(license.group(1));
                if (kidMatch.find() && expiry.find()) {
                    String key = (kidMatch.group(1) != null ? kidMatch.group(1) : kidMatch.group(2)).trim();
                    licenses.setProperty(key, String.valueOf(iso.parse(expiry.group(1).trim()).getTime()));
                }
            }
        } catch (ParseException e) {
            return false;
        }
        if (store != null) {
            try (OutputStream out = new FileOutputStream(store)) {
                licenses.store(out, null);
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /** Data of the header's key goes through while its licence is valid. */
    @Implementation
    protected static synchronized boolean ac(ByteBuffer data, int numSubSamples, int[] numBytesOfClearData,
                                             int[] numBytesOfEncryptedData, byte[] keyId) {
        return c() > 0;
    }

    /** No secure clock server is known to the stand-in. */
    @Implementation
    protected static Object bc() {
        return null;
    }

    @Implementation
    protected static boolean ba(byte[] dataClockResponse) {
        return false;
    }

    @Implementation
    protected static boolean cb() {
        return false;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Object serverRequest(String url, byte[] data) {
        try {
            Class<?> type = Class.forName("com.welvelia.android.drm.PlayReadyLibrary$ServerRequest", false,
                    ShadowPlayReadyLibrary.class.getClassLoader());
            Object request = type.getDeclaredConstructor().newInstance();
            Field requestData = type.getDeclaredField("mRequestData");
            Field serverUrl = type.getDeclaredField("mServerUrl");
            requestData.setAccessible(true);
            serverUrl.setAccessible(true);
            requestData.set(request, data);
            serverUrl.set(request, url);
            return request;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
