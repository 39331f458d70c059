/*
 * Exchanges a login and password for a CAS token through an XML-RPC ags_to_cas call. fetchToken
 * prepares result arrays, calls agsToCas with a 30-day duration and wraps the arrays in
 * AgsToCasCredentialsResult. agsToCas builds the request body by hand, posts it through the
 * HttpClient, and parses the reply by substring search after removing whitespace. Each outcome is
 * reported to the event registry as a success or failure of WS_AGS_AGS_TO_CAS, and results come
 * back through the caller's arrays, not exceptions.
 */
package com.welvelia.android.auth.cas;

import com.welvelia.android.auth.credentials.AgsToCasCredentialsResult;
import com.welvelia.android.auth.xmlrpc.CasCredentials;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.service.AppEventListenerRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

/**
 * Récupération du jeton CAS
 */
public class CasTokenFetcher {

    private static final Logger LOG = LoggerFactory.getLogger(CasTokenFetcher.class);

    private AppEventListenerRegistry eventTracker;
    private HttpClient httpClient;
    private String endpointUrl;

    public CasTokenFetcher(AppEventListenerRegistry eventTracker, HttpClient httpClient, String endpointUrl) {
        this.eventTracker = eventTracker;
        this.httpClient = httpClient;
        this.endpointUrl = endpointUrl;
    }

    /**
     * On failure the result can still hold empty strings, or login and password with a null token,
     * while error carries the code and message.
     */
    public AgsToCasCredentialsResult fetchToken(CasCredentials casCredentials) {
        return requestToken(httpClient, endpointUrl, casCredentials);
    }

    private AgsToCasCredentialsResult requestToken(HttpClient httpClient, String endpointUrl, CasCredentials credentials) {
        // Order matters: agsToCas reads index 0 as login and index 1 as password.
        String[] params = {
                credentials.getLogin(),
                credentials.getPassword()
        };
        // Slots that agsToCas never writes stay empty strings; only the token slot can become
        // null.
        String[] casParams = {
                "", "", ""
        };
        String[] error = {
                "", ""
        };
        // 2592000 = 30 × 86400. The return code is dropped; success leaves error as two empty
        // strings.
        CasTokenFetcher.agsToCas(eventTracker, httpClient, endpointUrl, params, casParams, error, 2592000); // 30 Days
        return new AgsToCasCredentialsResult(casParams, error);
    }

    /**
     * AGS to CAS conversion
     *
     * @param params {SFR login, SFR password}
     * @return 0 if successful, the fault code or -1 otherwise. casParams filled with {SFR login, SFR password, cas token}
     */
    public static int agsToCas(AppEventListenerRegistry eventTracker, HttpClient httpClient,
                               String endpointUrl,
                               String[] params, String[] casParams,
                               String[] error, int duration) {
        // The body is a single struct param with members in a fixed order: service_id, login,
        // password, cas_duration.
        StringBuffer buff;
        // The map stays empty, so no extra headers are set.
        HashMap<String, String> headers = new HashMap<>();
        buff = new StringBuffer();
        buff.append("<methodCall>");
        buff.append("<methodName>ags_to_cas</methodName>");
        buff.append("<params>");
        buff.append("<param>");
        buff.append("<value>");
        buff.append("<struct>");
        //service id
        buff.append("<member>");
        buff.append("<name>service_id</name>");
        buff.append("<value>");
        buff.append("<string>sfrtv</string>");
        buff.append("</value>");
        buff.append("</member>");
        //login
        buff.append("<member>");
        buff.append("<name>login</name>");
        buff.append("<value>");
        // Values go through escapeXml so their characters cannot break the element structure.
        buff.append("<string>" + escapeXml(params[0]) + "</string>");
        buff.append("</value>");
        buff.append("</member>");
        //password
        buff.append("<member>");
        buff.append("<name>password</name>");
        buff.append("<value>");
        buff.append("<string>" + escapeXml(params[1]) + "</string>");
        buff.append("</value>");
        buff.append("</member>");
        //cas duration
        buff.append("<member>");
        buff.append("<name>cas_duration</name>");
        buff.append("<value>");
        buff.append("<int>" + duration + "</int>");
        buff.append("</value>");
        buff.append("</member>");
        buff.append("</struct>");
        buff.append("</value>");
        buff.append("</param>");
        buff.append("</params>");
        buff.append("</methodCall>");
        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_AGS_AGS_TO_CAS);
        HttpURLConnection urlc = null;
        Reader reader;
        InputStream in = null;
        try {
            // The UTF-8 byte length is passed with the body so it matches the charset given to
            // openConnection.
            byte[] datas = buff.toString().getBytes("UTF-8");
            httpClient.setHeaders(headers);
            urlc = httpClient.openConnection(endpointUrl, "text/xml", datas, datas.length, "UTF-8");
            // Any status other than 200, including other 2xx codes, fails with -1 and the status
            // as the event value.
            if (urlc.getResponseCode() != 200) {
                eventTracker.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setValue(String.valueOf(urlc.getResponseCode())).build());

                error[0] = "-1";
                error[1] = "Bad HTTP response code: " + urlc.getResponseCode();
                return -1;
            }
            in = urlc.getInputStream();
            if (in != null) {
                // Wrapping happens only when Content-Encoding says gzip, in any case.
                if ("gzip".equalsIgnoreCase(urlc.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                String charset = "UTF-8";
                reader = new InputStreamReader(in, charset);
                String result = HttpClient.readAll(reader, charset);
                // Removing CR, LF and every space lets the fixed tag patterns match however the
                // reply is indented, but it also strips spaces inside faultString or the token.
                result = result.replaceAll("\r", "");
                result = result.replaceAll("\n", "");
                String errCode = null, errString = null;
                result = result.replaceAll(" ", "");
                // A fault takes precedence, so cas_token is not searched for. A non-numeric
                // faultCode makes parseInt throw; the catch below then overwrites error with "-1"
                // and records a second failure event.
                if ((errCode = extractTag(result, "<member><name>faultCode</name><value><int>", "</int></value></member>")) != null) {
                    errString = extractTag(result, "<member><name>faultString</name><value><string>", "</string></value></member>");
                    eventTracker.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setValue(errCode).build());
                    error[0] = errCode;
                    error[1] = errString;
                    // Example: faultCode 42 returns 42 with error {"42", faultString}.
                    return Integer.parseInt(errCode);
                } else {
                    //tout s'est bien passe, nous on retourne les infos
                    casParams[0] = params[0];
                    casParams[1] = params[1];
                    // extractTag gives null both when the member is absent and when its value is
                    // empty.
                    casParams[2] = extractTag(result, "<member><name>cas_token</name><value><string>", "</string></value></member>");
                    if (casParams[2] == null) {
                        //jeton CAS nul !!!
                        error[0] = "-1";
                        error[1] = "null value";
                        eventTracker.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setValue("empty").build());
                        return -1;
                    } else {
                        eventTracker.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
                    }
                }
            } else {
                eventTracker.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setValue("emptyIs").build());
                error[0] = "-1";
                error[1] = "Bad inputstream";
                return -1;
            }
        } catch (Exception e) {
            eventTracker.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            error[0] = "-1";
            error[1] = "Exception: " + e.getMessage();
            return -1;
        } finally {
            // Runs on every return path; closing the outer stream also closes the gzip wrapper's
            // source.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (urlc != null) {
                urlc.disconnect();
            }
        }

        // Reached only when a non-empty token was found.
        return 0;
    }

    // Échappe les caractères spéciaux XML d'une valeur insérée dans la requête
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // & is replaced first so the entities added next are not escaped again; example "a<b&c"
        // becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Returns the text between the first tagBegin and the next tagEnd after it. Example:
     * "<a>xy</a>" with "<a>" and "</a>" gives value start 3 and end 5, so "xy"; "<a></a>" gives
     * null because start equals end.
     */
    private static String extractTag(String line, String tagBegin, String tagEnd) {
        // Find tag begin
        String result = null;
        int tagBeginIndex, tagValueBeginIndex, tagValueEndIndex;
        if ((tagBeginIndex = line.indexOf(tagBegin)) >= 0) {
            tagValueBeginIndex = tagBeginIndex + tagBegin.length();
            if ((tagValueEndIndex = line.indexOf(tagEnd, tagValueBeginIndex)) >= 0) {
                // Get substring from the line
                if (tagValueBeginIndex < tagValueEndIndex) {
                    result = line.substring(tagValueBeginIndex, tagValueEndIndex);
                }
            }
        }
        return result;
    }
}
