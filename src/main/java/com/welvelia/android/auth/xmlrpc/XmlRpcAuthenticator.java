/*
 * Performs one XML-RPC login exchange: a methodCall carrying service_id and, optionally, login and
 * password is posted through HttpClient, and the reply is searched as text for either a
 * faultCode/faultString pair or a login/password pair. authenticate passes the two constructor
 * strings through authenticateWith and buildAuthResult into sendLoginRequest with method
 * "initialization" and no login, then wraps the two output arrays in a Credentials. Stored
 * credentials are read and written separately through AppManagerSettings.
 */
package com.welvelia.android.auth.xmlrpc;

import android.content.Context;

import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.connection.HttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public class XmlRpcAuthenticator {

    private static final Logger logger = LoggerFactory.getLogger(XmlRpcAuthenticator.class);

    private final String login;
    private final String password;

    
    private HttpClient httpClient;

    public XmlRpcAuthenticator(String login, String password, HttpClient httpClient) {
        this.login = login;
        this.password = password;
        this.httpClient = httpClient;
    }

    /**
     * Returns null when AppManagerSettings gives no credentials, so callers must check before use.
     */
    public CasCredentials loadStoredCredentials(Context context) {
        String[] credentials = AppManagerSettings.getCredentials(context);
        return (credentials != null)?new CasCredentials(credentials):null;
    }

    public void saveStoredCredentials(Context context, CasCredentials casCredentials) {
        AppManagerSettings.saveCredentials(context, casCredentials.getLogin(), casCredentials.getPassword());
    }

    public Credentials authenticate() {
        return authenticateWith(login, password);
    }

    /**
     * By buildAuthResult's parameter names, the first string becomes the request URL and the
     * second the service_id value.
     */
    private Credentials authenticateWith(String login, String password) {
        return buildAuthResult(httpClient, login, password);
    }

    private static Credentials buildAuthResult(HttpClient httpClient, final String url, final String SERVICE_ID) {
        // Both arrays start as empty strings; sendLoginRequest overwrites entries only on the path
        // it takes, so untouched entries reach Credentials as empty.
        final String[] returnedCreds = new String[] { "", "" };
        final String[] result = new String[] { "", "" };

        // A null login skips the login and password members, so only service_id is sent.
        sendLoginRequest(httpClient, url, "initialization", SERVICE_ID, null, null, returnedCreds, result);
        return new Credentials(returnedCreds, result);
    }

    /**
     * Sends an XML-RPC call. On success returnedCreds receives the login and password,
     * otherwise result receives the error code and message.
     * Returns 0 on success, the fault code, or -1.
     */
    public static int sendLoginRequest(HttpClient httpClient, final String url, final String METHOD_NAME, final String SERVICE_ID,
                                       String login, String password, String[] returnedCreds, String[] result) {
        int res = -1;

        // A null returnedCreds returns -1 before any network work and without writing result;
        // result needs two slots, since every failure path writes both.
        if (returnedCreds == null) {
            return res;
        }

        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            // Prepare XML to be sent
            HashMap<String, String> requestHeaders = new HashMap<String, String>();
            StringBuffer request = new StringBuffer();
            request.append("<methodCall>");
            request.append("<methodName>").append(METHOD_NAME).append("</methodName>");
            request.append("<params>");
            request.append("<param>");
            request.append("<value>");
            request.append("<struct>");
            request.append("<member>");
            request.append("<name>service_id</name>");
            request.append("<value>");
            request.append("<string>" + escapeXml(SERVICE_ID) + "</string>");
            request.append("</value>");
            request.append("</member>");
            if (login != null) {
                request.append("<member>");
                request.append("<name>login</name>");
                request.append("<value>");
                request.append("<string>" + escapeXml(login) + "</string>");
                request.append("</value>");
                request.append("</member>");
                request.append("<member>");
                request.append("<name>password</name>");
                request.append("<value>");
                request.append("<string>" + escapeXml(password) + "</string>");
                request.append("</value>");
                request.append("</member>");
            }
            request.append("</struct>");
            request.append("</value>");
            request.append("</param>");
            request.append("</params>");
            request.append("</methodCall>");
            // The byte length, not the character count, is passed on, so multi-byte UTF-8
            // characters keep the declared length correct.
            byte[] toSend = request.toString().getBytes("UTF-8");
            httpClient.setHeaders(requestHeaders);
            connection = httpClient.openConnection(url, "text/xml", toSend, toSend.length, "UTF-8");
            // Storing http Response Code
            final int httpResponseCode = connection.getResponseCode();
            // Only 200 is read; any other status returns -1 at once, and the finally block still
            // closes the connection.
            if (httpResponseCode == 200) {
                is = connection.getInputStream();
            } else {
                result[0] = "-1";
                result[1] = "Bad HTTP response code: " + httpResponseCode;
                return res;
            }
            if (is != null) {
                // A gzip-encoded reply is unwrapped first so readAll sees plain text.
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    is = new GZIPInputStream(is);
                }
                String encoding = "UTF-8";
                // CR, LF and whitespace between tags are removed so the fixed tag patterns below
                // match whatever the formatting; spaces inside values are kept.
                String responseData = HttpClient.readAll(new InputStreamReader(is, encoding), encoding).replaceAll("\r", "").replaceAll("\n", "").replaceAll(">\\s+<", "><");
                // Search for faultCode & faultString
                String faultCode = extractBetween(responseData, "<member><name>faultCode</name><value><int>", "</int></value></member>");
                // Each extraction takes the first match only; faultString is null when absent or
                // empty.
                String faultString = extractBetween(responseData, "<member><name>faultString</name><value><string>", "</string></value></member>");

                if (faultCode != null) {
                    result[0] = faultCode;
                    result[1] = faultString;
                    // A non-numeric faultCode makes parseInt throw, which the catch turns into
                    // result {"-1", "Exception: ..."} and a return of -1. Example: faultCode "3"
                    // gives result {"3", message} and returns 3.
                    res = Integer.parseInt(faultCode);
                } else {
                    // Search for login and password
                    returnedCreds[0] = unescapeXml(extractBetween(responseData, "<member><name>login</name><value><string>", "</string></value></member>"));
                    returnedCreds[1] = unescapeXml(extractBetween(responseData, "<member><name>password</name><value><string>", "</string></value></member>"));

                    if (returnedCreds[0] != null && returnedCreds[1] != null) {
                        res = 0;
                    } else {
                        result[0] = "-1";
                        result[1] = "null value";
                    }
                }
            } else {
                result[0] = "-1";
                result[1] = "Bad inputstream";
            }
        } catch (Exception e) {
            result[0] = "-1";
            result[1] = "Exception: " + e.getMessage();
        } finally {
            // Runs on every path, including the early return for a bad status, closing the
            // possibly gzip-wrapped stream and disconnecting.
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
            if (connection != null)
                connection.disconnect();
        }

        return res;
    }

    /**
     * & is replaced first so the & inside the later &lt; and &gt; is not escaped again. Null
     * becomes the literal text null, which is what a null password beside a non-null login sends.
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return "null";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescapeXml(String text) {
        if (text == null) {
            return null;
        }
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and stays so; decoding it first
        // would turn it into "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * Finds the first occurrence of from, then the first to after it, and returns the text
     * between. Example: text "<a>x</a>", from "<a>", to "</a>" gives start 3, end 4, result "x";
     * an empty span or a missing marker gives null.
     */
    private static String extractBetween(String text, String from, String to) {
        int idxlogin = text.indexOf(from);
        if (idxlogin >= 0) {
            idxlogin += from.length();

            int idxLoginEnd = text.indexOf(to, idxlogin);
            if ((idxLoginEnd >= 0) && (idxlogin < idxLoginEnd)) {
                return text.substring(idxlogin, idxLoginEnd);
            }
        }
        return null;
    }
}
