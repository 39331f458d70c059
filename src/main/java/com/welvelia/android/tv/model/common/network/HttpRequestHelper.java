/*
 * Performs HTTP GET or POST requests through OkHttp and hands back the response body as a Reader.
 * fetchJson calls openReader with one retry, reads the whole body with readToString and parses it
 * as a JSONObject. openReader adds the caller's Header entries, a User-agent, cookies from a
 * CookieStore, Basic credentials and cache validators from a CacheValidator. After executing the
 * request it writes Set-Cookie, Last-Modified and ETag values back into those objects. It turns
 * every non-200 status into a typed ServiceException and repeats the attempt while retries remain.
 * Whoever receives the Reader owns it and must close it.
 */
package com.welvelia.android.tv.model.common.network;

import android.text.TextUtils;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import com.welvelia.android.tv.model.common.util.LogUtils;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ServiceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gère les requêtes HTTP
 */
public class HttpRequestHelper {

    /**
     * Logger
     */
    private static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(HttpRequestHelper.class);

    /**
     * En-tête HTTP et ses valeurs
     */
    public static class Header {

        /**
         * openReader passes each entry in values to addHeader under this name, so two values
         * produce two header lines with the same name.
         */
        String name;
        List<String> values = new ArrayList<String>();

        private Header() {}

        public static HeaderBuilder builder() {
            return new HeaderBuilder();
        }

        public static class HeaderBuilder {
            /**
             * build() returns this instance itself, not a copy, so calls on the builder after
             * build() still change the returned header.
             */
            private Header header = new Header();

            protected HeaderBuilder() {
            }

            public Header build() {
                return header;
            }

            public HeaderBuilder name(String name) {
                this.header.name = name;
                return this;
            }

            public HeaderBuilder addValue(String value) {
                this.header.values.add(value);
                return this;
            }
        }
    }

    /**
     * Liste d'en-têtes HTTP
     */
    @SuppressWarnings("serial")
    public static class HeaderList extends ArrayList<Header> {

        private static final long serialVersionUID = -5327544529653971664L;

        public HeaderList() {

        }

        public static HeaderListBuilder builder() {
            return new HeaderListBuilder();
        }

        public static class HeaderListBuilder {
            /**
             * As with HeaderBuilder, build() returns this instance itself. Headers are sent in the
             * order they were added.
             */
            private HeaderList headerList = new HeaderList();

            protected HeaderListBuilder() {
            }

            public HeaderList build() {
                return headerList;
            }

            public HeaderListBuilder add(Header header) {
                this.headerList.add(header);
                return this;
            }
        }
    }

    /**
     * Stockage des cookies
     */
    public interface CookieStore {
        /**
         * openReader joins these name/value pairs into one Cookie header. A null map means no
         * Cookie header is sent.
         */
        HashMap<String, String> getCookies();

        /**
         * openReader calls this with a new map that holds only the cookies from the latest
         * response's Set-Cookie headers. A value is null when the server sent one starting with
         * DEL.
         */
        void setCookies(HashMap<String, String> miniCookies);
    }



    /**
     * Validation du cache (Last-Modified / ETag)
     */
    public interface CacheValidator {
        String getLastModified();

        /**
         * This is called after every response with its Last-Modified header, which is null when
         * the header is absent. The stored value is sent back as If-Modified-Since.
         */
        void setLastModified(String date);

        String getEtag();

        /**
         * This works like setLastModified but for the ETag header, which is sent back as
         * If-None-Match.
         */
        void setEtag(String etag);
    }


    /**
     * Formate les cookies
     * @param cookieHeader
     * @return le nom et la valeur du cookie, ou null si le cookie est invalide
     */
    private static String[] parseCookie(String cookieHeader) {
        // Only the part before the first ';' is kept, and it is split at the first '=' only.
        // "sid=a=b; Path=/" gives name "sid" and value "a=b", while "flag; Path=/" has no '=' and
        // is rejected.
        String[] cookieitems = cookieHeader.split(";")[0].split("=", 2);
        if (cookieitems.length != 2) {
            LogUtils.log(LOG, "Invalid cookie: missing name and value.");
            return null;
        }

        String name = cookieitems[0].trim();
        String value = cookieitems[1].trim();
        // A value starting with DEL becomes null, unlike "a=", which gives an empty string.
        if (value.startsWith("DEL")) {
            value = null;
        }

        String[] pair = new String[2];
        pair[0] = name;
        pair[1] = value;
        return pair;
    }


    /**
     * Lecture des données au format JSON
     * @param appContext
     * @param urlString
     * @param postData
     * @param contentType
     * @param httpHeaderList
     * @param charset
     * @throws ServiceException
     */
    public static JSONObject fetchJson(AppContext appContext, String urlString, byte[] postData, String contentType, HeaderList httpHeaderList, String charset) throws ServiceException {
        Reader reader = null;
        String jsonString;
        JSONObject jsonObject;

        try {
            // One retry allows at most two attempts. No credentials, cookie store or cache
            // validator are used, and the request is a GET unless both postData and contentType
            // are given.
            reader = openReader(appContext, urlString, null, null, postData, contentType, httpHeaderList, 1, charset, null, null);
            jsonString = readToString(reader);

            // An empty body gives a null result rather than an exception. A body holding only a
            // line break reads as "\n", which is not empty and fails JSON parsing.
            if ((jsonString == null)
                    || (jsonString.length() <= 0)) {
                jsonObject = null;
            } else {
                try {
                    jsonObject = new JSONObject(jsonString);
                } catch (JSONException e) {
                    // The URL is appended to the parser message, so the failing endpoint shows in
                    // the ServiceException.
                    throw new ServiceException(ServiceException.networkGetError, e.getMessage() + "(" + urlString + ")", e);
                }
            }

        } catch (ServiceException e) {
            // ServiceExceptions from openReader keep their own error type, such as bad credentials
            // or 304. Only other exceptions are wrapped as networkGetError.
            throw e;
        } catch (Exception e) {
            throw new ServiceException(ServiceException.networkGetError, e.getMessage(), e);
        } finally {
            try {
                if (reader != null) {
                    // Closing the reader also closes the response stream that openReader opened.
                    reader.close();
                }
            } catch (IOException e) {
                // IGNORE
            }
        }

        return jsonObject;
    }




    /**
     * Conversion d'une InputStreamReader en chaine de caractère
     * @param reader
     */
    public static String readToString(Reader reader) throws IOException {
        String str = "";
        BufferedReader bufferedReader = null;
        try {
            // The buffer is 8 KB. readLine strips "\r\n" or "\n", and every line, the last one
            // included, gets a single '\n' appended, so "a\r\nb" becomes "a\nb\n".
            bufferedReader = new BufferedReader(reader, 8 * 1024);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            str = sb.toString();
        } finally {
            try {

                if (bufferedReader != null) {
                    // Closing the BufferedReader also closes the Reader passed in, so the caller
                    // cannot read from it again.
                    bufferedReader.close();
                }
            } catch (IOException e) {
            }
        }
        return str;
    }


    /**
     * Initialisation de la requête HTTP
     * @param appContext
     * @param urlString
     * @param username
     * @param password
     * @param postData
     * @param contentType
     * @param httpHeaderList
     * @param nbRetry
     * @param charset
     * @param httpRequestCookieStore
     * @param httpRequestCacheValidator
     * @throws ServiceException
     */
    public static Reader openReader(
            AppContext appContext,
            String urlString,
            String username,
            String password,
            byte[] postData, String contentType, HeaderList httpHeaderList, int nbRetry, String charset,
            CookieStore httpRequestCookieStore, CacheValidator httpRequestCacheValidator) throws ServiceException {

        // Each pass is one attempt. The loop ends only by returning a Reader or by throwing, and
        // nbRetry counts the attempts left after the current one.
        while (true) {
            InputStream stream = null;
            List<String> ckies = null;
            boolean opened = false;
            // Every attempt derives a fresh client from appContext.getCatalog(), with the timeouts
            // below and redirects followed.
            try {
                // timeouts: 10sec
                OkHttpClient okclient = appContext.getCatalog().newBuilder()
                        .connectTimeout(10000, TimeUnit.MILLISECONDS)
                        .readTimeout(10000, TimeUnit.MILLISECONDS)
                        .followRedirects(true)
                        .build();
                Request.Builder builder = new Request.Builder().url(urlString);

                // Ajout des headers
                if (httpHeaderList != null) {
                    // Caller headers go in first, then User-agent. addHeader appends rather than
                    // replaces, so a User-agent supplied by the caller is sent alongside the app
                    // id.
                    Iterator<Header> iterator = httpHeaderList.iterator();
                    Header currentHeader;
                    Iterator<String> valuesIterator = null;
                    String headerValue = null;
                    while (iterator.hasNext()) {
                        currentHeader = iterator.next();
                        valuesIterator = currentHeader.values.iterator();
                        while (valuesIterator.hasNext()) {
                            headerValue = valuesIterator.next();
                            builder.addHeader(currentHeader.name,  headerValue);
                        }
                    }
                }

                builder.addHeader("User-agent", appContext.getAppId());

                // Add cookie
                if (httpRequestCookieStore != null) {
                    HashMap<String, String> cookies = httpRequestCookieStore.getCookies();
                    // Pairs are joined as "a=1; b=2" in the map's iteration order, with no
                    // separator after the last one.
                    if (httpRequestCookieStore.getCookies() != null) {
                        StringBuffer cookiesStr = new StringBuffer();
                        Iterator<String> cookiesIterator = cookies.keySet().iterator();
                        String cookie;
                        String cookieValue;
                        while (cookiesIterator.hasNext()) {
                            cookie = cookiesIterator.next();
                            cookieValue = cookies.get(cookie);
                            cookiesStr.append(cookie)
                                    .append("=")
                                    .append(cookieValue);
                            if (cookiesIterator.hasNext()) {
                                cookiesStr.append("; ");
                            }
                        }
                        builder.addHeader("Cookie",  cookiesStr.toString());
                    }
                }

                // Basic authentication is added only when both username and password are given.
                if ((username != null) && (password != null)) {
                    builder.addHeader("Authorization", Credentials.basic(username, password));
                }

                if (httpRequestCacheValidator != null) {
                    String lastModified = httpRequestCacheValidator.getLastModified();
                    // Null or empty validators are skipped, so the first request for a resource is
                    // unconditional.
                    if (!TextUtils.isEmpty(lastModified)) {
                        builder.addHeader("If-Modified-Since", lastModified);
                    }
                    String etag = httpRequestCacheValidator.getEtag();
                    if (!TextUtils.isEmpty(etag)) {
                        builder.addHeader("If-None-Match", etag);
                    }
                }


                // Set Post Data
                if ((contentType == null) || (postData == null)) {
                    // Unless both contentType and postData are given, the request is a GET, even
                    // when postData alone is supplied.
                    builder.get();
                } else {
                    int dataLength = postData.length;
                    RequestBody body = RequestBody.create(MediaType.parse(contentType), postData);
                    builder.post(body);
                    // The value is the raw byte count, so a 42-byte body sends "Content-Length:
                    // 42".
                    builder.addHeader("Content-Length",  Integer.toString(dataLength));
                }

                Response response = okclient.newCall(builder.build()).execute();
                // OkHttp's toMultimap lowercases header names, hence the case-insensitive match
                // below. All Set-Cookie values arrive together in one list.
                Map<String, List<String>> headerFields = response.headers().toMultimap();
                Iterator<String> fieldsIterator = headerFields.keySet().iterator();
                String currentKey;
                List<String> currentValue;
                while (fieldsIterator.hasNext()) {
                    currentKey = fieldsIterator.next();
                    currentValue = headerFields.get(currentKey);
                    if ((currentKey != null)
                            && (currentKey.equalsIgnoreCase("Set-Cookie"))) {
                        ckies = currentValue;
                    }
                }


                // With no Set-Cookie header the store is left unchanged. Otherwise it receives
                // only this response's cookies, with unparsable ones dropped.
                if ((httpRequestCookieStore != null)
                        && (ckies != null)) {
                    HashMap<String, String> newCookies = new HashMap<String, String>();
                    String[] cookiePair;
                    for (int i = 0; i < ckies.size(); i++) {
                        cookiePair = parseCookie(ckies.get(i));
                        if (cookiePair != null) {
                            newCookies.put(cookiePair[0], cookiePair[1]);
                        }
                    }
                    httpRequestCookieStore.setCookies(newCookies);
                }


                if (httpRequestCacheValidator != null) {
                    // This runs before the status check, so 304 and error responses also overwrite
                    // the stored validators, with null where a header is missing.
                    httpRequestCacheValidator.setLastModified(response.header("Last-Modified"));
                    httpRequestCacheValidator.setEtag(response.header("ETag"));
                }

                if (response.code() != 200) {
                    // Non-200 responses are closed here because every branch below throws without
                    // reading the body.
                    response.close();
                }
                if (response.code() == -1) {
                    // No Network
                    throw new ServiceException(ServiceException.networkGetError, "No Network?");
                } else if ((response.code() == 403)
                        || (response.code() == 401)) {
                    // Authentification error
                    throw new ServiceException(ServiceException.networkBadAuthCredentials, "Invalid credentials");
                } else if (response.code() == 302) {
                    // The Location header value becomes the exception message.
                    throw new ServiceException(ServiceException.network302Redirect, response.header("Location"));
                } else if (response.code() == 304) {
                    // A 304 is reported as an exception carrying the Last-Modified value, so
                    // callers must catch network304NotModified to keep using cached data.
                    throw new ServiceException(ServiceException.network304NotModified, response.header("Last-Modified"));
                } else if (response.code() != 200) {
                    throw new ServiceException(ServiceException.unknown, String.format("HTTP Response code:%s message: %s ", response.code(), response.message()));
                }


                stream = response.body().byteStream();
                // encoding
                final String contentTypeString = response.header("Content-Type");
                final String contentEncoding = response.header("Content-Encoding");

                // The caller owns the returned Reader, and closing it releases the response body.
                // fetchJson closes it in its finally block.
                Reader reader = new InputStreamReader(stream, charset);
                opened = true;
                return reader;
            } catch (final ServiceException e) {
                // Only networkGetError ServiceExceptions are retried. Authentication, redirect,
                // 304 and unknown-status errors are thrown at once, whatever nbRetry is.
                if ((e.getErrorType() == ServiceException.networkGetError) && (nbRetry > 0)) {
                    // retry
                } else {
                    throw e;
                }
            } catch (final UnknownHostException e) {
                // These failures are retried while attempts remain and are wrapped in a
                // ServiceException after that. An unsupported charset name raises
                // UnsupportedEncodingException, which is an IOException, so it is retried in the
                // same way.
                if (nbRetry > 0) {
                    // retry
                } else {
                    throw new ServiceException(ServiceException.networkUnknownHost, e);
                }
            } catch (final SocketException e) {
                if (nbRetry > 0) {
                    // retry
                } else {
                    throw new ServiceException(ServiceException.networkGetError, e);
                }
            } catch (final IOException e) {
                if (nbRetry > 0) {
                    // retry
                } else {
                    throw new ServiceException(ServiceException.networkGetError, e);
                }
            } catch (final Exception e) {
                if (nbRetry > 0) {
                    // retry
                } else {
                    throw new ServiceException(ServiceException.networkGetError, e);
                }
            } finally {
                // Le flux n'est fermé que si aucun Reader n'a été renvoyé
                if (!opened) {
                    try {

                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException e) {
                        // IGNORE
                    }
                }
            }
            // With nbRetry 1, the first failure leaves 0 and a second attempt runs, and a failure
            // there is thrown. With 0 or less, only a single attempt is made.
            nbRetry--;
        }
    }

}
