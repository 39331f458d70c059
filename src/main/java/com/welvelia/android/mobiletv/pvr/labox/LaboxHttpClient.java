/*
 * Gives the box-side PVR code two ways to reach the box. requestBox passes the request string
 * through the shared RemoteControl and maps its failures to LaBox error codes. sendBox POSTs the
 * request as a form-encoded body to a fixed configured address and returns the body of a 200
 * response as one string. Each HTTP connection is opened, read and disconnected within a single
 * call, so no connection state is kept between calls.
 */
package com.welvelia.android.mobiletv.pvr.labox;

import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.mobiletv.config.ConfigStrings;
import com.welvelia.android.tv.pvr.impl.labox.BoxClient;
import com.welvelia.android.tv.pvr.impl.labox.LaBoxException;
import com.welvelia.android.tv.root.helpers.StringUtils;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.RemoteControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class LaboxHttpClient implements BoxClient {
    private static final Logger log = LoggerFactory.getLogger(LaboxHttpClient.class);

    private final HttpClient httpClient;
    private final RemoteControl primaryClient;
    private final AppContext settings;

    /**
     * Read once, when the class is initialised, and shared by every instance; if empty, sendBox
     * always fails with code unknown.
     */
    private static final String serviceKey = ConfigStrings.lookupString("NSRP");

    public LaboxHttpClient(AppContext settings, RemoteControl rc) {
      this.settings = settings;
      this.primaryClient = rc;
      this.httpClient = new HttpClient(this.settings.getApplication());
    }

    @Override
    public String requestBox(String request) throws LaBoxException {
        return requestViaClient(primaryClient, request);
    }

    @Override
    public String sendBox(String request) throws LaBoxException {
        return postUrlEncoded(httpClient, serviceKey, request);
    }

    private String requestViaClient(RemoteControl rc, String request) throws LaBoxException {
        // Returned as is, so a null from getRemoteValue reaches the caller as null.
        String response = null;
        try {
            // Any RemoteControlException becomes STB_NOT_RESPONDING. Every other Exception or
            // Error becomes UNKNOWN.
            response = rc.getRemoteValue(request, null);
        } catch (RemoteControl.RemoteControlException e) {
            throw new LaBoxException(LaBoxException.STB_NOT_RESPONDING, e);
        } catch (Exception | Error e) {
            throw new LaBoxException(LaBoxException.unknown, e);
        }
        return response;
    }

    private String postUrlEncoded(HttpClient httpClient, String url, String request) throws LaBoxException {
        String response = null;
        HttpURLConnection connection = null;
        try {
            // An empty address skips the request entirely and falls through to the unknown
            // exception after the finally block.
            if (StringUtils.isNotEmpty(url)) {
                connection = httpClient.openConnection(url, "application/x-www-form-urlencoded", request.getBytes(), request.length());
                connection.setReadTimeout(8000);
                connection.setConnectTimeout(5000);

                // Any status other than 200 is thrown here, then caught just below and rethrown
                // with code networkGetError. A 404, for example, therefore ends as networkGetError
                // wrapping the HTTP error message.
                int responseCode = connection.getResponseCode();
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        // read
                        response = readStream(connection.getInputStream());
                        break;
                    default:
                        throw new LaBoxException(LaBoxException.networkGetError, "HTTP error code:" + connection.getResponseCode());
                }
                return response;
            }
        } catch (Exception | Error e) {
            throw new LaBoxException(LaBoxException.networkGetError, e);
        } finally {
            // Runs on success and on failure, so each call releases its connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
        throw new LaBoxException(LaBoxException.unknown);
    }

    /**
     * Decodes the stream as UTF-8 and concatenates its lines without separators: a body of "a\nb"
     * comes back as "ab".
     */
    private String readStream(InputStream is) throws LaBoxException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = reader.readLine();
            while(line != null){
                sb.append(line);
                line = reader.readLine();
            }
        } catch (Exception | Error e) {
            // The cause is not attached here, so read failures carry only the unknown code.
            throw new LaBoxException(LaBoxException.unknown);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                // An exception thrown here replaces one already thrown in the try block.
                throw new LaBoxException(LaBoxException.unknown);
            }
        }
        return sb.toString();
    }

}
