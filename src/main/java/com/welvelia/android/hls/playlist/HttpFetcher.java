/*
 * Fetches a URL over HttpURLConnection and wraps the whole body in an HlsResponse, or a
 * BinaryResponse for key URLs. fetch makes up to three attempts to get a status code. It then
 * reads a 200 body through readBody, which collects the headers with readHeaders. Every failure
 * becomes a PlaylistException carrying a code: -2 for a malformed URL, -3 when no connection is
 * left after the loop, the HTTP status for anything but 200, and -1 when the body cannot be read.
 */
package com.welvelia.android.hls.playlist;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.SSLException;

import com.welvelia.android.hls.proxy.BinaryResponse;
import com.welvelia.android.hls.proxy.ClientContext;
import com.welvelia.android.hls.proxy.HlsResponse;

public class HttpFetcher {

    private static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(HttpFetcher.class);

    /**
     * Passes an empty cookie string to the four-argument overload.
     */
    public static HlsResponse fetch(String path, String baseUrl, ClientContext clientContext) throws PlaylistException {
        return fetch(path, baseUrl, "", clientContext);
    }

    public static HlsResponse fetch(String path, String baseUrl, String cookie, ClientContext clientContext) throws PlaylistException {
        URL url = null;
        try {
            url = new URL(path);
        } catch (MalformedURLException e) {
            throw new PlaylistException(e.getClass().getSimpleName(), -2);
        }

        HttpURLConnection conn = null;
        int responseCode = 0;
        boolean done = false;
        int attempts = 0;
        // Ends after the first attempt that reads a status code, after three attempts, or on
        // interrupt. A ConnectException or SSLException drops the connection; only the
        // ConnectException case waits 500 ms before retrying. Any other IOException retries at
        // once.
        while (!done && attempts < 3) {
            try {
                attempts++;
                // Only a connection kept by the plain IOException branch reaches here, because the
                // other two branches already set conn to null.
                if (conn != null) {
                    conn.disconnect();
                }
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);
                // Asks for no content-coding, so the bytes readBody collects are the payload as
                // sent.
                conn.setRequestProperty("Accept-Encoding", "identity");

                if (!TextUtils2.isBlank(cookie)) {
                    conn.setRequestProperty("Cookie", cookie);
                }

                // Sends the request; a failure here or in openConnection picks the catch branch
                // below.
                responseCode = conn.getResponseCode();
                done = true;
            } catch (ConnectException e) {
                conn.disconnect();
                conn = null;
                // Wait a little before the next attempt
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } catch (SSLException e) {
                conn.disconnect();
                conn = null;
            } catch (IOException e) {
                // Next attempt starts at once and closes this connection; the last one is kept
            }
        }

        // If the last attempt ended in an I/O error before a status was read, responseCode is still
        // 0 and is thrown as the error code.
        String responseMessage = "";
        // conn is null when the last attempt ended in ConnectException or SSLException, or when
        // the sleep was interrupted, e.g. three refused connects give code -3.
        if (conn == null) {
            throw new PlaylistException("Null " + HttpURLConnection.class.getSimpleName() , -3);
        } else if (responseCode != 200) {
            // The message is best effort: if reading it fails, the exception is thrown with an
            // empty message and the status code.
            try {
                responseMessage = conn.getResponseMessage();
            } catch (IOException e) {}
            conn.disconnect();
            throw new PlaylistException(responseMessage, responseCode);
        } else {
            // A null from readBody means its own read failed, so both failure paths map to -1; the
            // finally block disconnects on success and on failure.
            InputStream in = null;
            try {
                in = new BufferedInputStream(conn.getInputStream());
                HlsResponse response = readBody(in, conn, baseUrl, clientContext);
                if (response == null) {
                    throw new PlaylistException("IOException", -1);
                }
                return response;
            } catch (IOException e) {
                throw new PlaylistException("IOException", -1);
            }finally {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads the stream to its end in 1 KB chunks, so contentLength is the real byte count and not
     * the header value. Returns null if any read or status call throws, which fetch turns into
     * code -1.
     */
    private static HlsResponse readBody(InputStream in, HttpURLConnection conn, String baseUrl, ClientContext clientContext) {
        HlsResponse response = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = in.read(buffer, 0, buffer.length)) != -1) {
                bout.write(buffer, 0, length);
            }

            bout.flush();
            byte[] body = bout.toByteArray();
            int contentLength = body.length;
            HttpHeaders headers = readHeaders(conn);
            int responseCode = conn.getResponseCode();
            String message = conn.getResponseMessage();

            // Response headers are captured first, and this Content-Type entry is then set on that
            // copy.
            if (conn.getURL().toString().contains("madkey")) {
                headers.put("Content-Type", "text/plain");
            }

            // The choice is made on the connection's URL: a path containing "/key" or a URL
            // containing "madkey" gives a BinaryResponse, anything else an HlsResponse.
            if (conn.getURL().getPath().contains("/key") || conn.getURL().toString().contains("madkey")) {
                response = new BinaryResponse(body, contentLength, responseCode, message, headers, conn.getURL(), baseUrl, clientContext);
            } else {
                response = new HlsResponse(body, contentLength, responseCode, message, headers, conn.getURL(), baseUrl, clientContext);
            }
            return response;
        } catch (IOException e) {}
        return response;
    }

    /**
     * Walks header indices from 0 until both key and value are null. An entry with a null key but
     * a value is skipped while the index still advances, so later headers are still read.
     */
    private static HttpHeaders readHeaders(HttpURLConnection conn) {
        HttpHeaders headers = new HttpHeaders();
        int index = 0;
        boolean done = false;

        while (!done) {
            String key = conn.getHeaderFieldKey(index);
            String value = conn.getHeaderField(index);
            if (key != null || value != null) {
                if (key != null) {
                    headers.addHeader(key, value);
                }
                index++;
            } else {
                done = true;
            }
        }
        return headers;
    }
}
