/*
 * Uploads collected diagnostics to a remote HTTP endpoint: collectAndSendLog starts two background
 * tasks that share one capture time, one posting a screenshot of the current Activity and one
 * posting each pending log file. Both tasks extend a common upload base that builds the request
 * URL from the package name, the device's Android ID and a file name, gzips the body the subclass
 * writes, and retries after some failures. Log files written by LogReportManager are first renamed
 * with the sending prefix, then sent one by one and deleted only after a successful upload. Files
 * whose upload fails stay on disk and are sent again on the next collection.
 */
package com.welvelia.android.util.logger;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.format.Time;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPOutputStream;

/**
 * <p>Manages log sending </p>
 *
 */
public class LogSenderManager  {

    public static final Logger LOG_TAG = LoggerFactory.getLogger(LogSenderManager.class);

    /** Url for uploading.  */
    private static final String INOLOG_URL = "https://apps.logupload.example/uploadlogs.jsp?app=%s&version=2&user=%s&fileName=%s";

    /** Http header request for send compress data */
    private static final String HTTP_HEADER_VALUE_ENCODING = "gzip";

    /** Http header request for getting compress data */
    private static final String HTTP_HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    /** Http header request for send compress data */
    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

    /** Http header request for send compress data */
    private static final String HTTP_HEADER_CONTENT_ENCODING = "Content-Encoding";

    /** Http header request for send compress data */
    private static final String HTTP_HEADER_VALUE_CONTENT_TYPE = "application/binary";

    /** File prefix for sending files  */
    public static final String SENDING_FILE_PREFIX_DEF = "sl_";

    /** Index separator */
    public static final String FILE_INDEX = ".";

    /**
     * Collect and send log
     */
    public static void collectAndSendLog(Context context) {
        // current time in milliseconds
        long now = System.currentTimeMillis();

        // prepare and start async task to upload screenshot
        ScreenshotUploadTask screenshotUploadTask = new ScreenshotUploadTask(context, now);
        // Both tasks are started with no parameters, so the params each one receives are an empty
        // array.
        screenshotUploadTask.execute();

        // prepare and start async task to upload log files
        LogFileUploadTask crashUploadTask = new LogFileUploadTask(context, now);
        crashUploadTask.execute();

    }

    /**
     * High level AsyncTask allowing to upload a file and to handle network errors
     */
    private static abstract class UploadTask extends AsyncTask<String, Void, Boolean> {

        /**
         * The current context
         */
        protected final Context context;

        /**
         * the log sending creation date
         */
        protected String timestamp = null;

        /**
         * The application package name
         */
        protected String packageName = "";

        /**
         * The android device identifier
         */
        protected String androidId;

        /**
         * The collection time in milliseconds is reduced to whole seconds once, here;
         * LogFileUploadTask later overwrites this field for each file it sends.
         */
        public UploadTask(Context content, long timestamp) {
            this.context = content;
            this.timestamp = Long.toString(buildTimestamp(timestamp));
            this.packageName = content.getPackageName();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return upload(params);
        }

        /**
         * Upload resources from the given filesPath
         * @return true if the upload succeed, else false
         */
        protected Boolean upload(String... fileName) {
            // Any exception outside the per-attempt handlers, including an interrupted sleep, ends
            // the upload with false.
            try {
                this.androidId = getAndroidId(context);

                // PREPARE CONNECTION
                String sUrl = String.format(INOLOG_URL,
                        packageName, androidId,
                        timestamp + getExtension());
                // At most five attempts: the post-decrement test runs the body for counts 5 down
                // to 1, and setting the count to 0 inside the body skips the sleep and ends the
                // loop.
                int retryCount = 5;

                while (retryCount-- > 0) {

                    HttpURLConnection httpConn = null;
                    try {
                        httpConn = (HttpURLConnection) new URL(sUrl).openConnection();
                        httpConn.setRequestProperty(HTTP_HEADER_ACCEPT_ENCODING, HTTP_HEADER_VALUE_ENCODING);
                        httpConn.setRequestProperty(HTTP_HEADER_CONTENT_ENCODING, HTTP_HEADER_VALUE_ENCODING);
                        httpConn.setRequestMethod("POST");
                        httpConn.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, HTTP_HEADER_VALUE_CONTENT_TYPE);
                        httpConn.setUseCaches(false);
                        httpConn.setDoInput(true);
                        httpConn.setDoOutput(true);
                        // The body is gzip-compressed to match the Content-Encoding header set
                        // above; the subclass writes plain bytes into this wrapper.
                        DataOutputStream oos = new DataOutputStream(new GZIPOutputStream(httpConn.getOutputStream()));

                        try {
                            // POST CRASH DATA
                            writeContent(oos, fileName);

                            // PREPARE RESPONSE
                            oos.flush();
                        } finally {
                            // Closing writes the gzip trailer and completes the request body,
                            // which has to happen before the response code is read.
                            oos.close();
                        }

                        // CHECK CONNECTION STATUS
                        int responseCode = httpConn.getResponseCode();
                        // Any 2xx status counts as success.
                        if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                            return Boolean.TRUE;
                        }
                        // Redirect codes 301 and 302, and -1 (no valid HTTP response), are
                        // retried; any other non-2xx status, such as 404 or 500, stops further
                        // attempts.
                        if (responseCode != 301 && responseCode != 302 && responseCode != -1) {
                            retryCount = 0;
                        }
                    } catch (UnknownHostException e) {
                        // an unknown host ends the attempts
                        retryCount = 0;
                    } catch (SocketException e) {
                    } catch (IOException e) {
                    } finally {
                        // Socket and other I/O failures fall through to a retry; the connection is
                        // released after every attempt, whatever the outcome.
                        if (httpConn != null) {
                            httpConn.disconnect();
                        }
                    }
                    // Wait and try again later
                    if (retryCount > 0) {
                        // Two seconds between attempts; this runs on the AsyncTask worker thread,
                        // not the UI thread.
                        Thread.sleep(2000);
                    }
                }
            } catch (Exception e) {
            }
            return Boolean.FALSE;
        }

        /**
         * Receives the gzip stream, which the caller flushes and closes.
         */
        protected abstract void writeContent(OutputStream out, String... fileName) throws Exception;

        /**
         * Appended to the timestamp to form the fileName query parameter.
         */
        protected abstract String getExtension();

    }

    /**
     * Read log file and send its content
     */
    public static class LogFileUploadTask extends UploadTask {

        private static final String LINE_SEPARATOR = System.getProperty("line.separator");

        protected boolean hasData = false;

        public LogFileUploadTask(Context context, long timestamp) {
            super(context, timestamp);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean upload(String... fileName) {

            // Uses the same directory that LogReportManager writes its log files to and clears.
            File sdcard = new File(LogReportManager.mStoragePath);
            if (sdcard.exists() && sdcard.isDirectory()) {

                // rename log files to be sent
                moveLogFiles(sdcard);

                // Sending files are named prefix, seconds, ".", index, "_", then a generated part,
                // and the timestamp is the text between the prefix and the next underscore. For
                // "sl_1700.0_123", pos is 9 and timestamp becomes "1700.0", so the upload name is
                // "1700.0.inolog".
                int prefixLen = SENDING_FILE_PREFIX_DEF.length();
                // Files that kept the sending prefix after an earlier failed upload are listed
                // here too and sent again.
                for (String file : sdcard.list()) {

                    if (file.startsWith(SENDING_FILE_PREFIX_DEF)) {
                        int pos = file.indexOf("_", prefixLen);
                        // Skips names that have no underscore after the prefix or an empty
                        // timestamp part.
                        if (pos > prefixLen) {
                            try {
                                timestamp = file.substring(prefixLen, pos);


                                // SEND LOG FILE
                                if (super.upload(LogReportManager.mStoragePath + File.separator + file)) {
                                    // IF TRANSMITTED WITH SUCCESS DELETE LOG FILE
                                    new File(LogReportManager.mStoragePath + File.separator + file).delete();
                                }

                            } catch (NumberFormatException nfe) {
                                    /*
                                    Forgotten file that no respect our naming convention
                                     */
                            }
                        }
                    }
                }
            }
            // The result does not reflect whether the individual file uploads succeeded.
            return true;
        }

        private void moveLogFiles(File destDir) {

            // RENAME LOG FILE
            int index = 0;
            // Each matching log file gets a distinct name from the running index plus the
            // generated part that createTempFile adds; createTempFile reserves that name by
            // creating the file.
            for (String file : destDir.list()) {
                if (file.startsWith(LogReportManager.FILE_PREFIX_DEF)) {
                    File source = new File(LogReportManager.mStoragePath + File.separator + file);
                    try {
                        File dest = File.createTempFile(SENDING_FILE_PREFIX_DEF + timestamp + FILE_INDEX + index + "_",
                                "", destDir);
                        index++;
                        // A failed rename or name creation is ignored, so that file keeps its log
                        // prefix and is picked up on a later run.
                        source.renameTo(dest);
                    } catch (IOException e1) {

                    }
                }

            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onUploadResult(success);
        }

        @Override
        protected String getExtension() {
            return ".inolog";
        }

        @Override
        protected void writeContent(OutputStream out, String... fileName) throws Exception {
            // super.upload always passes exactly one path here.
            if (fileName != null && fileName.length == 1) {
                File log_file = new File(fileName[0]);
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(log_file), "UTF-8"));
                try {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        hasData = true;
                        out.write(line.getBytes());
                        // Lines are decoded as UTF-8, re-encoded with the platform default charset
                        // and each ended with the platform line separator.
                        out.write(LINE_SEPARATOR.getBytes());
                    }
                    out.flush();
                } finally {
                    if (br != null) {
                        br.close();
                    }
                }
            }
        }

        protected void onUploadResult(Boolean success) {

        }
    }

    /**
     * Class that manages Screenshot sending
     */
    public static class ScreenshotUploadTask extends UploadTask {

        public ScreenshotUploadTask(Context context, long timestamp) {
            super(context, timestamp);
        }

        @Override
        protected Boolean upload(String... path) {
            // allow upload only from a visual Activity Context
            if (!(context instanceof Activity)) {
                // Without an Activity there is no view to capture, so no request is made.
                return Boolean.FALSE;
            }

            return super.upload(path);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onUploadResult(success);
        }

        @Override
        protected String getExtension() {
            return ".png";
        }

        @Override
        protected void writeContent(OutputStream out, String... fileName) throws Exception {
            // The cast holds because upload has already checked the context type.
            final Activity activity = (Activity) context;

            // Views have to be drawn on the UI thread, so the capture is wrapped in a FutureTask
            // and posted there while the worker thread waits for the bitmap.
            FutureTask<Bitmap> capture = new FutureTask<Bitmap>(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    // get the content view
                    View view = activity.findViewById(android.R.id.content);
                    //get root view
                    View rootView = view.getRootView();
                    //create bitmap
                    Bitmap screenshot = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
                    //get canvas
                    Canvas canvas = new Canvas(screenshot);
                    //draw view in canvas
                    rootView.draw(canvas);
                    return screenshot;
                }
            });
            activity.runOnUiThread(capture);
            // A capture failure comes back as an ExecutionException, which the inner handlers
            // don't catch, so upload returns false without retrying. The PNG encoder is lossless
            // and ignores the quality value passed below.
            Bitmap screenshot = capture.get();
            //save as output stream
            screenshot.compress(Bitmap.CompressFormat.PNG, 70, out);
        }

        protected void onUploadResult(Boolean success) {
        }
    }

    /**
     * Get the device android identifier
     */
    public static String getAndroidId(Context context) {
        // Read from secure settings and sent as the user query parameter.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Build a timestamp in seconds from a timestamp in milliseconds
     *
     * @param timestamp to be converted
     * @return timestamp in second
     */
    private static long buildTimestamp(final long timestamp) {
        // Time keeps whole seconds, so 5250 ms is set as 5 s, toMillis gives 5000 and the method
        // returns 5.
        Time time = new Time();
        time.set(timestamp);
        return time.toMillis(false) / 1000;
    }
}
