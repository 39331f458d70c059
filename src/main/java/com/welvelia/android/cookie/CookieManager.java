package com.welvelia.android.cookie;

import com.welvelia.android.util.AppLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manage an HTTP Cookies store
 */
public class CookieManager {

    /**
     * Tag name to prefix all log messages from this class
     */
    private static final String TAG = "ExampleCookieManager";

    /**
     * This HashMap maps one cookie store per host
     */
    private HashMap<String, DomainCookies> cookieStores = new HashMap<String, DomainCookies>();

    /**
     * Nothing in this class locks its maps, so threads sharing one instance must synchronize
     * themselves.
     */
    public CookieManager() {
        if (LogFilter.isLoggable(TAG)) AppLogger.verbose(TAG, "@@ new instanceof " + CookieManager.class.getSimpleName());
    }

    /**
     * Handles the 'ResponseHeader' of some HTTP connection. This method will
     * look for a 'Set-Cookie' entry in these headers and will save associated
     * cookie.
     *
     * @param uri     The URI from which cookies were received.
     * @param headers This content of HTTP response headers to analyze.
     * @throws IOException In case of I/O error.
     */
    public void storeResponseCookies(URI uri, Map<String, List<String>> headers) throws IOException {
        // nothing can be done without an URI and headers
        if (uri == null || headers == null) {
            throw new IllegalArgumentException();
        }
        List<String> cookies = null;

        String headerName = null;
        for (String key : headers.keySet()) {
            List<String> headerValues = headers.get(key);

            // just check for "Set-Cookie" header
            headerName = key;
            // A key may be null (HttpURLConnection puts the status line under one), so it is
            // checked before the case-insensitive match.
            if (headerName != null && headerName.equalsIgnoreCase("Set-Cookie")) {
                cookies = headerValues;
            }

            for (int j = 0; j < headerValues.size(); j++) {
                if (LogFilter.isLoggable(TAG)) AppLogger.verbose(TAG, "HTTP Response Header : " + headerName + "[" + j + "] => " + headerValues.get(j));
            }

            if (cookies != null) {

                if (LogFilter.isLoggable(TAG)) AppLogger.verbose(TAG, "HTTP Header : Set-Cookie= " + cookies.size());

                HashMap<String, String> cookieList = new HashMap<String, String>();
                // Each value is parsed alone; if two share a name, the later one wins in
                // cookieList.
                for (int j = 0; j < cookies.size(); j++) {
                    String[] cookie = parseSetCookie(cookies.get(j));
                    // Null means the value was malformed. A null cookie[1] is still stored,
                    // because it tells updateCookies to delete that name.
                    if (cookie != null && cookie.length > 1 && cookie[0] != null) {
                        cookieList.put(cookie[0], cookie[1]);
                    }
                }
                // Runs even when nothing parsed, which still creates an empty store for the host.
                updateCookies(uri, cookieList);
            }
        }
    }

    /**
     * Handles the 'RequestHeader' of some HTTP connection. This method will
     * extract any cookie saved for given URI and add it to the request header.
     *
     * @param uri The URI to which data are sent.
     */
    public void addCookieHeader(URI uri, HttpURLConnection httpCon) {

        // get cookies associated with given URI. If none, just return
        DomainCookies cookies = getCookieStore(uri, false);
        // Only hosts that already have a store get a Cookie header. A store that exists but is
        // empty gives an empty header value.
        if (cookies != null) {
            if (LogFilter.isLoggable(TAG)) AppLogger.verbose(TAG, "fillsCookies(" + uri + ", ...) with " + cookies.size() + " Cookie(s)");

            StringBuffer cookieStr = new StringBuffer();
            Iterator<String> keys = cookies.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = cookies.get(key);

                cookieStr.append(key).append("=").append(value);

                // The separator goes only between pairs, e.g. "a=1; b=2". Pair order follows
                // HashMap iteration and is not fixed.
                if (keys.hasNext()) {
                    cookieStr.append("; ");
                }
            }

            if (LogFilter.isLoggable(TAG)) AppLogger.verbose(TAG, "HTTP Request Header : Cookie => " + cookieStr.toString());

            // Replaces any Cookie value already set on httpCon. HttpURLConnection accepts this
            // only before it connects.
            httpCon.setRequestProperty("Cookie", cookieStr.toString());
        }
    }

    /**
     * This method will update local cookie store.
     *
     * @param uri     This is the URI for which given cookies must be set.
     * @param cookies This is a "HashMap" containing cookie to save.
     */
    public void updateCookies(URI uri, HashMap<String, String> cookies) {
        if (LogFilter.isLoggable(TAG)) AppLogger.verbose(TAG, "onSetCookies()");

        // Get cookie Store
        DomainCookies cookieStore = getCookieStore(uri, true);

        Set<String> keys = cookies.keySet();
        for (String key : keys) {
            String cookie = cookies.get(key);

            // A null value deletes a known name and is ignored for an unknown one. Non-null values
            // overwrite or add.
            if (cookieStore.get(key) != null) {
                if (cookie != null) {
                    if ( LogFilter.isLoggable( TAG ) ) {
                    	AppLogger.verbose(TAG, "update Cookie (" + key + ") with " + cookie);
                    }
                    cookieStore.put(key, cookie);
                } else {
                    if ( LogFilter.isLoggable( TAG ) ) {
                    	AppLogger.verbose(TAG, "remove Cookie (" + key + ")");
                    }
                    cookieStore.remove(key);
                }
            } else {
                if ( LogFilter.isLoggable( TAG ) ) {
                	AppLogger.verbose(TAG, "create Cookie (" + key + ") with " + cookie);
                }
                if (cookie != null) {
                    cookieStore.put(key, cookie);
                }
            }
        }
    }

    // -- private DomainCookie class ----------------------------------------//

    /**
     * Cookies of one host, by name.
     */
    private final static class DomainCookies extends HashMap<String, String> {
    }

    /**
     * Retrieve the cookie store associated with given URI.
     *
     * @param uri    the URI we're working with
     * @param create a boolean flag to indicate if store should be created if
     *               does not exist
     * @return the associated store or null if none found and <code>create</code>
     * was false.
     */
    private DomainCookies getCookieStore(URI uri, boolean create) {
    	// Stores are keyed by host alone, so scheme, port and path don't matter. URIs without a
    	// host all share the null key, and a null uri throws NullPointerException.
    	if ( LogFilter.isLoggable( TAG ) ) AppLogger.verbose(TAG, "getCookieStoreFor(" + uri + ")");
    	// Get host name as cookie store key
        DomainCookies cookies = cookieStores.get(uri.getHost());

        // Check if we found one we'll return it
        if (cookies != null) {
            return cookies;
        }

        // We didn't find one but we were asked to create it if null
        if (create) {
            cookies = new DomainCookies();
            cookieStores.put(uri.getHost(), cookies);
        }
        return cookies;
    }

    /**
     * Parse a "Set-Cookie" header value to retrieve cookie key/value pairs. This
     * method won't take into account the semantic of some of the cookie's
     * properties like domain, path, etc...
     *
     * @param cookieHeader A 'string' containing one "Set-Cookie" value.
     * @return A 'string' array containing cookie key/value pair or null if an
     * error occurred.
     */
    private static String[] parseSetCookie(String cookieHeader) {
        String[] result = null;

        // Only the text before the first ';' counts, so attributes are dropped: "id=42; Path=/"
        // gives {"id", "42"}.
        String[] values = cookieHeader.split(";");
        String[] cookie = values[0].split("=", 2);

        // Only the first '=' separates name and value: "t=a=b" gives {"t", "a=b"} and "t=" gives
        // {"t", ""}; a part without '=' returns null.
        if (cookie.length != 2) {
            if (LogFilter.isVerbose()) AppLogger.warn(TAG, "Invalid cookie: missing name and value for " + cookieHeader);
        } else {
            String key = cookie[0].trim();
            String value = cookie[1].trim();
            // A value starting with "DEL" marks the cookie for removal.
            if (value.startsWith("DEL")) {
                value = null;
            }
            result = new String[]{key, value};
        }
        return result;
    }
}
