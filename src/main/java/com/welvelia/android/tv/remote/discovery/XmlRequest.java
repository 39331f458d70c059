/*
 * Sends an HTTP request that asks for XML and returns the body as a string only when the server
 * labels it text/xml. requestXml sets the Accept header, opens the connection through the
 * inherited HttpClient and hands the connection to readResponse.
 */
package com.welvelia.android.tv.remote.discovery;

import android.content.Context;

import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.connection.HttpException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class XmlRequest extends HttpClient {

    private static final Logger log = LoggerFactory.getLogger(XmlRequest.class);

    public XmlRequest(Context context, int mConnectTimeout, int mReadTimeout) {
        super(context, mConnectTimeout, mReadTimeout);
    }

    /**
     * The content type must equal text/xml apart from case and surrounding spaces, so "text/xml;
     * charset=UTF-8" is rejected. When getInputStream fails, as HttpURLConnection does for error
     * statuses, the error stream is read instead, so an XML error body is still returned.
     */
    protected String readResponse(HttpURLConnection conn) throws IOException {
        // forces the request to be sent before the headers are read
        conn.getResponseCode();

        String s = conn.getContentType();
        if (s == null || ! s.trim().equalsIgnoreCase("text/xml")) {
            throw new IOException("Invalid content type");
        }

        InputStream is;
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            is = conn.getErrorStream();
        }
        if (is == null) {
            throw new IOException("No response stream");
        }
        InputStreamReader isr = new InputStreamReader(is);
        String contentType = conn.getContentType();
        return readAll(isr, contentType);
    }

    protected String requestXml(String url) throws HttpException, IOException {
        Map<String,String> h = new HashMap<String,String>();
        h.put("Accept", "text/xml");
        setHeaders(h);

        HttpURLConnection conn = openConnection(url);
        return readResponse(conn);
    }


}
