/*
 * Wraps a native DRM library behind static, mostly synchronized methods that share one global
 * session state. Callers first run initPlayReadyLibrarySync, which prepares a storage directory
 * and hands its path to native code. openSessionSync then sets a DRM header, reuses a stored
 * license or requests one from a license server through a SOAP POST over OkHttp, and records the
 * outcome in sessionState and sessionError. decryptDataSync works only while a session is open,
 * and closeSession resets it. resetSecureClockSync and prefetchLicensesSync run their own
 * HttpURLConnection exchanges and feed the results to the same native layer, while newer open
 * requests cancel older ones by replacing requestedDrmHeader.
 */
package com.welvelia.android.drm;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Base64;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.sax2.Driver;

public final class PlayReadyLibrary {
    /**
     * Server URL and request body as returned by bc for the clock exchange and by bb for the
     * license exchange; there are no setters, so its values are only read here.
     */
    public static final class ServerRequest {
        public byte[] getRequestData() {
            return mRequestData;
        }

        public String getServerUrl() {
            return mServerUrl;
        }

        private byte[] mRequestData;
        private String mServerUrl;
    }

    /**
     * Carries either a parsed SOAP fault (raw response, StatusCode and CustomData texts) or,
     * through the second constructor, a lower-level cause with all three strings left null.
     */
    public static class SoapActionException extends Exception {
        private static final long serialVersionUID = 1L;
        String errorResponse = null;
        String errorCode = null;
        String errorMessage = null;

        public SoapActionException(String errorResponse, String errorCode, String errorMessage) {
            this.errorResponse = errorResponse;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public SoapActionException(Throwable cause) {
            super(cause);
        }

        public String getErrorResponse() {
            return errorResponse;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public String toString() {
            // With a cause the standard Throwable text is used; a fault without a cause prints its
            // code and message, which read null if the fault lacked those elements.
            return getCause() != null ? super.toString() : "{ errorCode: " + errorCode + ", errorMessage: " + errorMessage + " }";
        }
    }

    /**
     * CLOSED after closeSession, OPENING while a license is requested, one of the two OPENED
     * values once a license is found, ERROR after a failed open or prefetch.
     */
    public static enum SessionState {
        CLOSED, OPENING, OPENED_FROM_SERVER, OPENED_FROM_STORE, ERROR;
    }

    public static byte[] getCurrentDrmHeader() {
        return currentDrmHeader;
    }

    public static byte[] getRequestedDrmHeader() {
        return requestedDrmHeader;
    }

    public static SessionState getSessionState() {
        return sessionState;
    }

    public static PlayReadyException getSessionError() {
        return sessionError;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Session, clock and decrypt operations report failures through this type, whose
     * PlayReadyErrorType names the step that failed.
     */
    public static class PlayReadyException extends Exception {
        private static final long serialVersionUID = 1L;

        public PlayReadyException(PlayReadyErrorType type, String s, Throwable cause) {
            super(s, cause);
            this.type = type;
        }

        public PlayReadyException(PlayReadyErrorType type, String s) {
            super(s);
            this.type = type;
        }

        public PlayReadyException(PlayReadyErrorType type, Throwable cause) {
            super(cause);
            this.type = type;
        }

        public PlayReadyException(PlayReadyErrorType type) {
            super();
            this.type = type;
        }

        public PlayReadyErrorType getType() {
            return type;
        }

        private final PlayReadyErrorType type;
    }

    public static enum PlayReadyErrorType {
        CANNOT_INITIALIZE_LIBRARY, CANNOT_RELEASE_LIBRARY, CANNOT_GENERATE_CLOCK_CHALLENGE, CANNOT_EXECUTE_CLOCK_REQUEST, CANNOT_PROCESS_CLOCK_RESPONSE, LIBRARY_NOT_INITIALIZED, SECURE_CLOCK_NOT_SET, CANNOT_RETRIEVE_PREFETCH, SESSION_CANCELLED, INVALID_DRM_HEADER, CANNOT_GENERATE_LICENSE_CHALLENGE, CANNOT_EXECUTE_LICENSE_REQUEST, CANNOT_PROCESS_LICENSE_RESPONSE, CANNOT_FIND_LICENSE, CANNOT_DECRYPT_DATA
    }

    /**
     * Deletes children before the directory itself, since File.delete does not remove a non-empty
     * directory; listFiles returns null on an I/O error, in which case only the delete of f is
     * tried, and every delete result is ignored.
     */
    private static void deleteFileRecursive(File f) {
        if (f.isDirectory()) {
            File[] listFiles = f.listFiles();

            if (listFiles != null) {
                for (File child : listFiles) {
                    deleteFileRecursive(child);
                }
            }
        }

        f.delete();
    }

    public static boolean isSecureClockSet() {
        return secureClockSet;
    }

    /**
     * Closes the session before calling ab; if ab returns false the exception leaves initialized
     * true, and when the library was never initialized the call does nothing.
     */
    public static synchronized void releasePlayReadyLibrarySync(File playReadyDirectory) throws PlayReadyException {
        if (initialized) {
            closeSession();
            if (!ab()) {
                throw new PlayReadyException(PlayReadyErrorType.CANNOT_RELEASE_LIBRARY, "Cannot release PlayReady library");
            }

            initialized = false;
        }
    }

    /**
     * Does nothing when already initialized, so clearData only takes effect on the first
     * successful call after class load or after a release.
     */
    public static synchronized void initPlayReadyLibrarySync(File playReadyDirectory, boolean clearData) throws PlayReadyException {
        if (!initialized) {
            if (clearData) {
                // Wiping the directory and then calling mkdirs gives native storage an empty
                // folder; mkdirs also creates any missing parents.
                deleteFileRecursive(playReadyDirectory);
            }

            playReadyDirectory.mkdirs();

            // initialized is set only after b accepts the absolute path, so a false result leaves
            // the library uninitialized and a later call can try again.
            if (!b(playReadyDirectory.getAbsolutePath())) {
                throw new PlayReadyException(PlayReadyErrorType.CANNOT_INITIALIZE_LIBRARY, "Cannot initialize PlayReady library");
            }

            initialized = true;
        }
    }

    public static synchronized void initPlayReadyLibrarySync(File playReadyDirectory) throws PlayReadyException {
        initPlayReadyLibrarySync(playReadyDirectory, false);
    }

    private PlayReadyLibrary() {
    }

    public static synchronized void resetSecureClockSync() throws PlayReadyException {
        // A null from bc aborts before any network traffic.
        ServerRequest clockRequest = bc();

        if (clockRequest == null) {
            throw new PlayReadyException(PlayReadyErrorType.CANNOT_GENERATE_CLOCK_CHALLENGE, "Cannot generate clock challenge");
        }

        String serverUrl = clockRequest.getServerUrl();
        byte[] requestData = clockRequest.getRequestData();

        HttpURLConnection httpConnection = null;

        try {
            // Retrieve true URL.
            int responseCode = 0;

            // Follows only 302 responses, each time reconnecting to the Location header value; any
            // other code, success or not, ends the loop with that connection still open.
            while (true) {
                httpConnection = (HttpURLConnection) new URL(serverUrl).openConnection();

                httpConnection.setRequestMethod("GET");
                httpConnection.setDoOutput(false);
                httpConnection.setDoInput(true);
                httpConnection.connect();

                responseCode = httpConnection.getResponseCode();
                httpConnection.getResponseMessage();

                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    serverUrl = httpConnection.getHeaderField("location");

                    httpConnection.disconnect();
                } else {
                    break;
                }
            }

            boolean result = false;

            // The first line of a 200 body is taken as the clock server address; EOFException is
            // an IOException, so an empty body ends in CANNOT_EXECUTE_CLOCK_REQUEST through the
            // catch below.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                serverUrl = in.readLine();

                if (serverUrl == null) {
                    throw new EOFException("Empty clock server URL response");
                }

                // Text before the first "http:" is cut off, so a line such as "URL=http:..."
                // becomes "http:..."; a line without it is used as it is.
                int httpIndex = serverUrl.indexOf("http:");
                if (httpIndex != -1) {
                    serverUrl = serverUrl.substring(httpIndex);
                }

                result = true;
            }

            // The GET connection is closed here before the POST starts, whether or not the status
            // was 200.
            httpConnection.disconnect();

            if (result) {
                httpConnection = (HttpURLConnection) new URL(serverUrl).openConnection();

                // Posts the bytes from bc unchanged to the resolved address.
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoOutput(true);
                httpConnection.setDoInput(true);
                httpConnection.connect();

                OutputStream outputStream = httpConnection.getOutputStream();
                outputStream.write(requestData);
                outputStream.close();

                responseCode = httpConnection.getResponseCode();

                httpConnection.getResponseMessage();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Parse response.
                    byte[] response = inputStreamToByteArray(new BufferedInputStream(httpConnection.getInputStream()));
                    httpConnection.disconnect();

                    // secureClockSet turns true only after ba accepts a 200 body, and nothing in
                    // this class sets it back to false.
                    if (!ba(response)) {
                        throw new PlayReadyException(PlayReadyErrorType.CANNOT_PROCESS_CLOCK_RESPONSE, "Cannot process secure clock server response");
                    } else {
                        secureClockSet = true;
                    }
                } else {
                    httpConnection.disconnect();
                    throw new PlayReadyException(PlayReadyErrorType.CANNOT_EXECUTE_CLOCK_REQUEST, "Secure clock server error");
                }
            } else {
                throw new PlayReadyException(PlayReadyErrorType.CANNOT_EXECUTE_CLOCK_REQUEST, "Cannot petition secure clock server");
            }
        } catch (IOException e) {
            // A PlayReadyException thrown inside the try is not an IOException, so it passes
            // through untouched; only I/O failures are wrapped here, after closing any open
            // connection.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            throw new PlayReadyException(PlayReadyErrorType.CANNOT_EXECUTE_CLOCK_REQUEST, e);
        }
    }

    /**
     * Downloads a Base64 body, decodes it and runs it through a normal open with the decoded bytes
     * as the DRM header, then closes the session. The OkHttpClient is used only for the license
     * request inside openSessionSync.
     */
    public static synchronized void prefetchLicensesSync(OkHttpClient dataSourceFactory, String prefetchUrl, String prefetchData) throws PlayReadyException {
        HttpURLConnection httpConnection = null;
        byte[] xmlLicenses = null;

        try {
            // Plain GET with default settings; getResponseCode opens the connection implicitly.
            httpConnection = (HttpURLConnection) new URL(prefetchUrl).openConnection();
            int responseCode = httpConnection.getResponseCode();

            httpConnection.getResponseMessage();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                xmlLicenses = inputStreamToByteArray(httpConnection.getInputStream());
            } else {
                throw new PlayReadyException(PlayReadyErrorType.CANNOT_RETRIEVE_PREFETCH);
            }

            xmlLicenses = Base64.decode(xmlLicenses, Base64.DEFAULT);
        } catch (PlayReadyException e) {
            // Fetch failures mark the shared session as ERROR even though no open was attempted,
            // and rethrow the stored exception.
            sessionState = SessionState.ERROR;
            sessionError = e;
            throw sessionError;
        } catch (IOException e) {
            sessionState = SessionState.ERROR;
            sessionError = new PlayReadyException(PlayReadyErrorType.CANNOT_RETRIEVE_PREFETCH, e);
            throw sessionError;
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

        try {
            openSessionSync(dataSourceFactory, xmlLicenses, prefetchData, false);
        } catch (PlayReadyException e) {
            // A missing license after the exchange is tolerated so the session still gets closed;
            // any other failure propagates and closeSession is not reached.
            if (e.getType() != PlayReadyErrorType.CANNOT_FIND_LICENSE)
                throw e;
        }
        closeSession();
    }

    /**
     * Writes requestedDrmHeader before taking the class lock, so while another thread holds the
     * lock inside doOpenSessionSync with an older header, that thread's next checkCancelled sees a
     * different array and stops with SESSION_CANCELLED. The comparison is by reference: an equal
     * but separate array still cancels the older call.
     */
    public static Date openSessionSync(OkHttpClient dataSourceFactory, byte[] drmHeader, String prefetchData, boolean cacheOnly) throws PlayReadyException {
        requestedDrmHeader = drmHeader;

        return doOpenSessionSync(dataSourceFactory, drmHeader, prefetchData, cacheOnly);
    }

    private static synchronized Date doOpenSessionSync(OkHttpClient dataSourceFactory, byte[] drmHeader, String prefetchData, boolean cacheOnly) throws PlayReadyException {
        Date result = null;

        try {
            checkReady();

            // checkCancelled runs after each step that may block or call native code, so a
            // superseding request stops this one at the next checkpoint rather than in the middle
            // of a native call.
            checkCancelled(drmHeader);

            // Headers are compared by reference; the same array instance skips aa, while a new
            // array with identical bytes is sent to aa again.
            if (drmHeader != currentDrmHeader) {
                currentDrmHeader = drmHeader;

                if (!aa(currentDrmHeader)) {
                    throw new PlayReadyException(PlayReadyErrorType.INVALID_DRM_HEADER, "Cannot set DRM header");
                }
            }

            checkCancelled(drmHeader);

            // A positive value from c is treated as a stored license and converted to a Date; any
            // other value leads to the network path unless cacheOnly is set.
            long licenseExpirationTime = c();

            checkCancelled(drmHeader);

            if (licenseExpirationTime > 0) { // License already stored
                sessionState = SessionState.OPENED_FROM_STORE;
                result = convertPlayReadyDate(licenseExpirationTime);
            } else if (cacheOnly) {
                // cacheOnly forbids network use, so with nothing stored the call fails with
                // CANNOT_FIND_LICENSE and the state becomes ERROR in the catch below.
                throw new PlayReadyException(PlayReadyErrorType.CANNOT_FIND_LICENSE);
            } else {
                sessionState = SessionState.OPENING;
                // OPENING with a cleared error is visible to getSessionState callers, which read
                // without the lock, while the license request runs.
                sessionError = null;

                // Generate challenge
                ServerRequest serverRequest = bb(prefetchData);

                if (serverRequest == null) {
                    throw new PlayReadyException(PlayReadyErrorType.CANNOT_GENERATE_LICENSE_CHALLENGE, "Cannot generate challenge");
                }

                checkCancelled(drmHeader);

                String licenseServerUrl = serverRequest.getServerUrl();
                byte[] challengeData = serverRequest.getRequestData();

                byte[] responseData;

                // Any failure of the SOAP exchange, including a parsed server fault, becomes
                // CANNOT_EXECUTE_LICENSE_REQUEST with the original kept as cause.
                try {
                    responseData = sendSoapAction(dataSourceFactory, licenseServerUrl, challengeData, PR_ACQUIRE_LICENSE_ACTION);
                } catch (Exception e) {
                    throw new PlayReadyException(PlayReadyErrorType.CANNOT_EXECUTE_LICENSE_REQUEST, e);
                }

                if (responseData != null) {
                    checkCancelled(drmHeader);

                    if (!ca(responseData)) {
                        throw new PlayReadyException(PlayReadyErrorType.CANNOT_EXECUTE_LICENSE_REQUEST, "Cannot process license");
                    }

                    checkCancelled(drmHeader);

                    // c is queried again after ca accepts the response; only an exact zero is
                    // reported as a license missing from the response.
                    licenseExpirationTime = c();

                    if (licenseExpirationTime == 0) {
                        throw new PlayReadyException(PlayReadyErrorType.CANNOT_FIND_LICENSE, "Cannot find requested license in response");
                    }

                    checkCancelled(drmHeader);

                    sessionState = SessionState.OPENED_FROM_SERVER;
                    result = convertPlayReadyDate(licenseExpirationTime);
                } else {
                    throw new PlayReadyException(PlayReadyErrorType.CANNOT_EXECUTE_LICENSE_REQUEST, "Empty response from server");
                }
            }
        } catch (PlayReadyException cause) {
            // Every PlayReadyException from the steps above, cancellation included, sets ERROR and
            // is stored as sessionError before being rethrown.
            sessionState = SessionState.ERROR;

            sessionError = cause;

            throw cause;
        }

        return result;
    }

    /**
     * playready时间格式为FILETIME(Jan. 01, 1601)
     */
    private static Date convertPlayReadyDate(long time) {
        Calendar utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // clear resets the time-of-day and millisecond fields, which set(1601, 0, 1) alone would
        // leave at the current time; month 0 is January.
        utc.clear();
        utc.set(1601, 0, 1);

        // Ticks of 100 ns divided by 10000 give milliseconds: 864000000000 ticks become 86400000
        // ms, one day, so the result is 2 January 1601 00:00 UTC; integer division drops any
        // sub-millisecond remainder.
        long msSince1Jan1601 = time / PLAYREADY_TIME_UNIT_MILLIS;
        long playReadyStartDate = utc.getTimeInMillis();

        return new Date(playReadyStartDate + msSince1Jan1601);
    }

    private static synchronized void checkCancelled(byte[] drmHeader) throws PlayReadyException {
        // Compares by reference with the volatile requestedDrmHeader, which openSessionSync may
        // change from another thread without holding the lock.
        if (requestedDrmHeader != drmHeader) {
            throw new PlayReadyException(PlayReadyErrorType.SESSION_CANCELLED, "Session cancelled");
        }
    }

    private static synchronized void checkReady() throws PlayReadyException {
        if (!initialized) {
            throw new PlayReadyException(PlayReadyErrorType.LIBRARY_NOT_INITIALIZED, "Library is not initialized");
        }
    }

    private static synchronized void checkOpened() throws PlayReadyException {
        // Only the two OPENED states allow decryption; OPENING, CLOSED and ERROR all fail here
        // with CANNOT_DECRYPT_DATA.
        if ((sessionState != SessionState.OPENED_FROM_STORE) && (sessionState != SessionState.OPENED_FROM_SERVER)) {
            throw new PlayReadyException(PlayReadyErrorType.CANNOT_DECRYPT_DATA, "Session not opened");
        }
    }

    public static synchronized void closeSession() throws PlayReadyException {
        // requestedDrmHeader is cleared only when it matches the current header, so a newer header
        // already requested by a waiting openSessionSync call survives and that call is not
        // cancelled by this close.
        if (requestedDrmHeader == currentDrmHeader) {
            requestedDrmHeader = null;
        }

        currentDrmHeader = null;
        sessionState = SessionState.CLOSED;
        sessionError = null;
    }

    public static synchronized void decryptDataSync(ByteBuffer data, int numSubSamples, int[] numBytesOfClearData, int[] numBytesOfEncryptedData, byte[] keyId) throws PlayReadyException {
        checkOpened();
        // A false result from ac becomes CANNOT_DECRYPT_DATA; the buffer, sub-sample counts and
        // key id are passed as given.
        if (!ac(data, numSubSamples, numBytesOfClearData, numBytesOfEncryptedData, keyId)) {
            throw new PlayReadyException(PlayReadyErrorType.CANNOT_DECRYPT_DATA, "Cannot decrypt data");
        }
    }

    /**
     * Buffers the whole stream in memory in 4096-byte chunks; a read of 0 or less ends copying,
     * and any exception makes the method return null.
     */
    private static ByteArrayInputStream copyInputStream(InputStream in) {
        ByteArrayInputStream result = null;

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buffer = new byte[4096];
            int len;

            while (true) {
                len = in.read(buffer);
                if (len <= 0)
                    break;

                out.write(buffer, 0, len);
            }

            buffer = out.toByteArray();
            result = new ByteArrayInputStream(buffer, 0, out.size());
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Reads until read returns -1 and then closes the given stream, so callers cannot reuse it
     * afterwards.
     */
    private static byte[] inputStreamToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;

        while ((count = inputStream.read(buffer)) != -1) {
            arrayOutputStream.write(buffer, 0, count);
        }

        arrayOutputStream.flush();
        arrayOutputStream.close();
        inputStream.close();

        /* Get bytes from memory stream */
        return arrayOutputStream.toByteArray();
    }

    private static void logXmlIfDebug(String name, InputStream xmlStream) {

    }

    private static void logXmlIfDebug(String name, byte[] rawXml) {

    }

    private static void logXmlIfDebug(String name, String rawXml) {

    }

    /**
     * An identity Transformer with INDENT on re-serializes the XML with line breaks; malformed
     * input raises TransformerException.
     */
    private static String prettyFormatXmlString(String unformattedXml) throws TransformerException {
        StreamSource stylesource = new StreamSource(new StringReader(unformattedXml));

        StringWriter stringWriter = new StringWriter();
        StreamResult target = new StreamResult(stringWriter);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();

        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(stylesource, target);

        return target.getWriter().toString();
    }

    public static String prettyFormatXmlStream(InputStream inputStream) throws TransformerException {
        StreamSource stylesource = new StreamSource(inputStream);

        StringWriter stringWriter = new StringWriter();
        StreamResult target = new StreamResult(stringWriter);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();

        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(stylesource, target);

        return target.getWriter().toString();
    }

    /**
     * Starts the recursive attempt counter at 1.
     */
    private static byte[] sendSoapAction(OkHttpClient dataSourceFactory, String serverUrl, byte[] bytes, String httpRequestProperty) throws SoapActionException {
        byte[] result = null;

        try {
            result = sendSoapAction(dataSourceFactory, serverUrl, bytes, httpRequestProperty, 1);
        } catch (SoapActionException e) {
            throw e;
        }

        return result;
    }

    /**
     * Each attempt is a fresh OkHttp POST with a SOAPAction header; non-200 answers are parsed as
     * SOAP faults and thrown, while connection resets and early end of stream are retried. With
     * MAX_RETRY_COUNT 3: attempt 1 fails and sleeps 1 s, attempt 2 fails and sleeps 2 s, and the
     * failure of attempt 3 is thrown, so at most three calls and 3 s of waiting.
     */
    private static byte[] sendSoapAction(OkHttpClient dataSourceFactory, String serverUrl, byte[] bytes, String httpRequestProperty, int retry) throws SoapActionException {
        byte[] result = null;

        try {
            MediaType mediaType = MediaType.parse("text/xml; charset=utf-8");
            Request.Builder requestBuilder = new Request.Builder().url(serverUrl).addHeader("SOAPAction", httpRequestProperty).post(RequestBody.create(mediaType, bytes));
            Response response = dataSourceFactory.newCall(requestBuilder.build()).execute();
            int statusCode = response.code();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                result = response.body().bytes();
            } else {
                // parseSoapError returns the exception, which is thrown here; if the error body is
                // not parseable XML, its SAX or pull-parser exception is wrapped below instead.
                throw parseSoapError(response.body().bytes());
            }
        } catch (SocketException e) {
            // Only resets whose message names ECONNRESET are retried; other socket errors fail at
            // once.
            if (e.getMessage().contains("ECONNRESET") && (retry < MAX_RETRY_COUNT)) {
                try {
                    Thread.sleep(retry * 1000);
                } catch (InterruptedException e1) {
                    // Restores the interrupt flag before giving up, so callers can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    throw new SoapActionException(e1);
                }
                result = sendSoapAction(dataSourceFactory, serverUrl, bytes, httpRequestProperty, retry + 1);
            } else {
                throw new SoapActionException(e);
            }
        } catch (EOFException e) {
            if (retry < MAX_RETRY_COUNT) {
                try {
                    Thread.sleep(retry * 1000);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    throw new SoapActionException(e1);
                }
                result = sendSoapAction(dataSourceFactory, serverUrl, bytes, httpRequestProperty, retry + 1);
            } else {
                throw new SoapActionException(e);
            }
        } catch (IOException e) {
            // General I/O errors are not retried; this catch must stay after the SocketException
            // and EOFException ones, which are its subclasses.
            throw new SoapActionException(e);
        } catch (SAXException e) {
            throw new SoapActionException(e);
        } catch (XmlPullParserException e) {
            throw new SoapActionException(e);
        }

        return result;
    }

    /**
     * Reads an Android system property through reflection on the hidden SystemProperties class;
     * invoke ignores the receiver for a static method, and any failure, including a missing class
     * or method, yields null.
     */
    private static String getSystemProperty(Context context, String name) {
        String value = null;

        try {
            // Code front SystemProperties
            Class<?> spClass = context.getClassLoader().loadClass("android.os.SystemProperties");

            // Parametres method
            Class<?> types[] = new Class[1];
            types[0] = String.class;

            // Methode statique
            Method method = spClass.getMethod("get", types);

            // Params
            Object args[] = new Object[1];
            args[0] = new String(name);
            Object retobj = method.invoke(spClass, args);

            // result
            value = (String) retobj;
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Walks the path Envelope, Body, Fault, detail, Exception with android.sax listeners, where
     * only the first three use the SOAP namespace. The trimmed StatusCode and CustomData texts go
     * into a two-slot array because the anonymous listeners can only write through a final
     * reference, and missing elements leave their slot null.
     */
    private static SoapActionException parseSoapError(byte[] serverResponse) throws XmlPullParserException, IOException, SAXException {
        BufferedInputStream inputStream = new BufferedInputStream(new ByteArrayInputStream(serverResponse));

        /* Prepare InputSource, ContentHandler and Reader */
        InputSource is = new InputSource(inputStream);
        final String nullString = null;

        /* Create Root element with namespace */
        RootElement envelope = new RootElement(SOAP_NAME_SPACE, "Envelope");
        Element body = envelope.getChild(SOAP_NAME_SPACE, "Body");
        Element fault = body.getChild(SOAP_NAME_SPACE, "Fault");
        Element detail = fault.getChild("detail");
        Element exception = detail.getChild("Exception");

        final String[] soapErrors = { nullString, nullString };

        /* StatusCode returned */
        Element statusCode = exception.getChild("StatusCode");
        statusCode.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                soapErrors[0] = body.trim();
            }
        });

        /* CustomData returned */
        Element customData = exception.getChild("CustomData");
        customData.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                soapErrors[1] = body.trim();
            }
        });

        /* Create reader and parse data */
        XMLReader xmlreader = new Driver();
        xmlreader.setContentHandler(envelope.getContentHandler());
        xmlreader.parse(is);

        // The raw response is decoded with the platform default charset.
        return new SoapActionException(new String(serverResponse), soapErrors[0], soapErrors[1]);
    }

    /**
     * Needs at least 16 bytes: bytes 0 to 7 build the high 64 bits big-endian and bytes 8 to 15
     * the low ones. Masking with 0xFF stops a byte such as 0x80 from sign-extending into the upper
     * bits; for example bytes[0] = 0x12 shifts by 56 and lands in the top byte of mostSigBits.
     */
    private static final UUID getUUIDFromByteArray(byte[] bytes) {
        long mostSigBits = 0;
        long leastSigBits = 0;

        for (int i = 0; i < 8; i++) {
            long highByte = (bytes[i] & 0xFF);
            mostSigBits |= (highByte << ((7 - i) * 8));

            long lowByte = (bytes[i + 8] & 0xFF);
            leastSigBits |= (lowByte << ((7 - i) * 8));
        }

        return new UUID(mostSigBits, leastSigBits);
    }

    /**
     * Builds the UUID from the array returned by a, which must hold 16 or more bytes.
     */
    public static UUID getPlayReadyUUID() {
        return getUUIDFromByteArray(a());
    }

    private static final native byte[] a();

    private static final native boolean aa(byte[] drmHeader);

    private static final native boolean ab();

    private static final native boolean ac(ByteBuffer data, int numSubSamples, int[] numBytesOfClearData, int[] numBytesOfEncryptedData, byte[] keyId);

    private static final native boolean b(String path);

    private static final native boolean ba(byte[] dataClockResponse);

    private static final native ServerRequest bb(String prefetchData);

    private static final native ServerRequest bc();

    private static final native long c();

    private static final native boolean ca(byte[] dataResponse);

    private static final native boolean cb();

    private static final native void registerNativesN();

    /**
     * Upper bound on attempts per SOAP request, counting the first one.
     */
    private static final int MAX_RETRY_COUNT = 3;

    static {
        // Loads the native library when the class is first initialized, so registerNativesN runs
        // once before any static method of the class can be called.
        System.loadLibrary("playready");
        registerNativesN();
    }

    private static final String PLAYREADY_DIRECTORY = "playready";

    public static final String TAG = "PlayReadyLibrary";

    /**
     * Header last passed to aa; null after closeSession.
     */
    private static byte[] currentDrmHeader = null;

    /**
     * Latest header asked for by openSessionSync; volatile because it is written outside the class
     * lock and compared inside it.
     */
    private static volatile byte[] requestedDrmHeader = null;

    private static SessionState sessionState = SessionState.CLOSED;

    private static PlayReadyException sessionError = null;

    private static boolean initialized = false;

    private static boolean secureClockSet = false;

    /**
     * Number of 100 ns ticks in one millisecond.
     */
    private static final long PLAYREADY_TIME_UNIT_MILLIS = 10000;

    public static final boolean DEBUG = false;

    private static final boolean DEBUG_LICENSE_TRANSACTION = false;

    private static final String PR_ACQUIRE_LICENSE_ACTION = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense";

    private static final String PR_ACKNOWLEDGE_LICENSE_ACTION = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcknowledgeLicense";

    protected static final String SOAP_NAME_SPACE = "http://schemas.xmlsoap.org/soap/envelope/";
}
