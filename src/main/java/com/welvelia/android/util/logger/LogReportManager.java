package com.welvelia.android.util.logger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <h1>LogReportManager</h1>
 *
 * <p>Process all logging thread messages
 *
 */
public class LogReportManager {

    /**
     * A logger
     */
    public static final Logger LOG_TAG = LoggerFactory.getLogger(LogReportManager.class);

    /** File name separator */
    public static final String FILENAME_SEPARATOR = "_";

    /** Log file name prefix */
    public static final String FILE_PREFIX_DEF = "SFRLog_";

    /** Log storage path. */
    public static String mStoragePath = null;

    /** Flag indicating whether log tracing is active or not. */
    public static final AtomicBoolean mTraceFile = new AtomicBoolean(false);

    /** Date format. */
    private static final SimpleDateFormat STAT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault());

    /** Filename format. */
    private static final SimpleDateFormat STAT_FILE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /** Column separator. */
    private static final String SEPARATOR = "\t";

    /** Message identifiers :: Log data . */
    private static final int MSG_DATA = 0;

    /** Message identifiers :: quit the loop . */
    private static final int MSG_QUIT = 1;

    /** Thread to write logs in. */
    private static LogWriterThread mLoggerThread = null;

    public static boolean handleAlertEvent(Context context, Intent intent) {

        // Retrieve the associated URI
        String uriString = intent.getStringExtra("com.welvelia.android.applicationmanager.alert.uri");
        // Retrieve the associated id
        intent.getStringExtra("com.welvelia.android.applicationmanager.alert.id");
        // Retrieve the associated message
        intent.getStringExtra("com.welvelia.android.applicationmanager.alert.message");
        // Retrieve the associated URL
        intent.getStringExtra("com.welvelia.android.applicationmanager.alert.remote_url");

        if (uriString != null) {
            Uri uri = Uri.parse(uriString);
            if ("/log/0".equals(uri.getPath())) {
                // DEACTIVATE REPORTING
                stopLog();
                return true;
            }
            if ("/log/1".equals(uri.getPath())) {
                // ACTIVATE REPORTING
                startLog(context);
                return true;
            }
        }

        return false;
    }

    /**
     * Delete file from storageDir directory if file name begins wth pattern.
     *
     * @param aDir Directory name in which searched files are
     * @param aFilenameStartPattern File name pattern
     */
    private static void deleteFileByPrefix(String aDir, String aFilenameStartPattern) {
        for (String file : new File(aDir).list()) {
            if (file.startsWith(aFilenameStartPattern)) {
                new File(aDir + File.separator + file).delete();
            }
        }
    }

    /**
     * Deletes all log files and files pending to be sent in the storage directory.
     */
    private static void deleteFileCache() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... aVoids) {

                deleteFileByPrefix(mStoragePath, FILE_PREFIX_DEF);
                deleteFileByPrefix(mStoragePath, LogSenderManager.SENDING_FILE_PREFIX_DEF);
                return null;
            }

        }.execute();
    }

    /**
     * Start the reporting thread.
     *
     * @param context Context
     */
    public static void startLog(Context context) {

        if (mStoragePath == null) {
            mStoragePath = context.getExternalFilesDir(null).getAbsolutePath();
        }

        boolean isTracing = mTraceFile.getAndSet(true);
        if (isTracing) {
            LogSenderManager.collectAndSendLog(context);
        } else {
            mLoggerThread = new LogWriterThread();
            mLoggerThread.start();
        }
    }

    /**
     * Stop the reporting thread.
     */
    public static void stopLog() {

        if (mTraceFile.getAndSet(false)) {
            if (mLoggerThread != null) {
                mLoggerThread.quit();
                mLoggerThread = null;
            }

            deleteFileCache();
        }
    }

    /**
     * Write a Log message into the Report.
     * @param tag Log tag
     * @param log Message to write to log file, can be null if exception is specified
     * @param thr exception to write in log file, can be null
     */
    public static void writeLog(String tag, String log, Throwable thr) {
        LogWriterThread t = mLoggerThread;
        if (t!=null) {
            t.postLog(tag, log, thr);
        }
    }

    private static class LogWriterThread extends Thread {

        public static volatile LogHandler handler;

        private final Object mLock = new Object();

        private LogHandler mHandler;

        private boolean mQuitPending;

        @Override
        public void run() {

            Looper.prepare();

            synchronized (mLock) {
                mHandler = new LogHandler();
                if (mQuitPending) {
                    mHandler.sendEmptyMessage(MSG_QUIT);
                } else {
                    synchronized (LogWriterThread.class) {
                        handler = mHandler;
                    }
                }
            }


            Looper.loop();
        }

        public void quit() {
            synchronized (mLock) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_QUIT);
                } else {
                    mQuitPending = true;
                }
            }
        }

        public void postLog(String aTag, String aLog, Throwable aThr) {

            LogHandler h = handler;
            if (h!=null) {
                Message msg = h.obtainMessage();
                msg.what = MSG_DATA;
                Bundle data = new Bundle();
                data.putString("t", aTag);
                data.putString("m", aLog);
                data.putSerializable("e", aThr);

                msg.setData(data);
                h.sendMessage(msg);
            }
        }

        private static void printLog(String aTag, String aLog, Throwable aThr) {

        }

        public static class LogHandler extends Handler {


            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case MSG_DATA:
                        Bundle data = msg.getData();
                        String tag = data.getString("t");
                        String log = data.getString("m");
                        Throwable thr = (Throwable) data.getSerializable("e");
                        printLog(tag,log,thr);

                        break;
                    case MSG_QUIT:
                        Looper.myLooper().quit();
                        synchronized (LogWriterThread.class) {
                            if (handler == this) {
                                handler = null;
                            }
                        }
                        break;
                }
            }
        }
    }


}
