/*
 * Downloads HLS streams or single MP4 files into per-download folders under a storage root, and
 * keeps progress in a database so downloads can be paused, resumed and removed. Public methods
 * check their input on the caller's thread and post messages to DownloadHandler, which runs on a
 * background HandlerThread. Playlist and segment fetches go through two Downloader instances,
 * whose completion listeners parse the data, write files and post the next message. Preparation
 * fetches the master playlist and then each media playlist in turn, one download at a time from
 * mPreparingQueue, while only one download (mCurDownload) fetches segments at once under
 * mDownloadState. Listener callbacks are posted to mHandler, which is bound to the thread that
 * built the manager. Callers must register a listener and call setStorage before registerDownload,
 * startDownload or resumeDownload will act.
 */
package dorsafen.nmp.sdk.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dorsafen.nmp.sdk.DevicePermissions;
import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.download.Playlist.MediaTrack;
import dorsafen.nmp.sdk.download.Playlist.Type;
import dorsafen.nmp.sdk.download.Playlist.VideoInf;

/**
 * Holds at most one running segment download in mCurDownload and one preparation in flight at the
 * head of mPreparingQueue; the state fields below are what the public methods check and what the
 * handler thread and download listeners update.
 */
public class DownloadManagerImp {

    public static final String TAG = "DownloadManagerImp";

    private final static int VERSION_CODE_M = 23;

    /**
     * Values for mPrepareState and mDownloadState. PAUSING is only a request: it takes effect when
     * the fetch in flight completes and the segment handler turns its next message into
     * MESSAGE_PAUSE, which returns the manager to IDLE.
     */
    private static final int DOWNLOAD_IDLE = 0;
    private static final int DOWNLOAD_RUNNING = 1;
    private static final int DOWNLOAD_PAUSING = 2;
    private static final int DOWNLOAD_REMOVING = 3;

    /**
     * Codes handled by DownloadHandler. Most carry the Download in msg.obj; MESSAGE_START instead
     * passes the chosen bitrate in arg2 with no object, and MESSAGE_RESUME carries nothing and
     * works on mCurDownload.
     */
    private static final int MESSAGE_QUIT = 0;
    private static final int MESSAGE_REMOVE = 1;
    private static final int MESSAGE_PREPARE = 16;
    private static final int MESSAGE_ADDED = 17;
    private static final int MESSAGE_PREPARING = 18;
    private static final int MESSAGE_PREPARED = 19;
    private static final int MESSAGE_PREPARE_FAIL = 25;
    private static final int MESSAGE_START = 32;
    private static final int MESSAGE_UP_PROGRESS = 33;
    private static final int MESSAGE_IN_PROGRESS = 34;
    private static final int MESSAGE_PAUSE = 37;
    private static final int MESSAGE_RESUME = 38;
    private static final int MESSAGE_FAIL = 41;
    private static final int MESSAGE_SUCCESS = 48;

    /**
     * An MP4 is fetched as fixed ranges of 256000 bytes; chunk n starts at n * 256000, so after 4
     * chunks the next request begins at byte 1024000. The chunk count also serves as the resume
     * point.
     */
    private static final int MP4_SEGMENT_SIZE = 256 * 1000;

    /**
     * Used for the write-permission checks and for the SharedPreferences that hold each download's
     * seekable range.
     */
    private Context mContext;

    private DownloadDBHandler mDownloadDBHandler = null;

    /**
     * Set by setStorage; each download lives in its own folder named by its UUID under this root,
     * and null here blocks registerDownload, startDownload and resumeDownload.
     */
    private String mStorageRoot = null;

    /**
     * Guarded by its own monitor both when changed and while each notification loop runs, so a
     * listener added during a notification waits for the loop to finish.
     */
    private ArrayList<IDownloadListener> mListeners = new ArrayList<IDownloadListener>();

    /**
     * Fetches master and media playlists, and the first MP4 request, during preparation; the
     * completion listener is chosen per call.
     */
    private Downloader mPlaylistDownloader = null;

    /**
     * Fetches the segments or MP4 chunks of mCurDownload, one request at a time, each result
     * arriving at mOnSegemtDownloadedListener.
     */
    private Downloader mSegmentDownloader = null;

    private HandlerThread mHandlerThread = null;

    /**
     * Serializes every message-driven state change; both public methods and download listeners
     * post here rather than act directly.
     */
    private DownloadHandler mDownloadHandler = null;

    /**
     * Downloads awaiting preparation in arrival order; the head is the one being prepared, and it
     * is removed only by MESSAGE_PREPARED or MESSAGE_PREPARE_FAIL before prepareNext starts the
     * new head.
     */
    private ArrayList<Download> mPreparingQueue = new ArrayList<Download>();

    /**
     * RUNNING while a playlist fetch for the queue head is in flight; MESSAGE_PREPARE starts a
     * preparation only when this is IDLE.
     */
    private int mPrepareState = DOWNLOAD_IDLE;

    /**
     * Manager-wide state of segment downloading: startDownload and resumeDownload require IDLE,
     * pauseDownload requires RUNNING, and the FAIL, PAUSE and SUCCESS messages reset it to IDLE.
     */
    private int mDownloadState = DOWNLOAD_IDLE;

    /**
     * The download whose segments are being fetched; listeners receive new Download objects built
     * from it rather than this field itself.
     */
    private Download mCurDownload = null;

    /**
     * Index into mAsset.mMediasInfo of the chosen variant; its counters are the ones advanced as
     * segments finish.
     */
    private int mSelectedBitrateIndex = 0;

    /**
     * Folder name of each track, in the same order as the keys of mSegmentsMap, so position i
     * names the folder for the segments under key i.
     */
    private ArrayList<String> mSegmentsKeylist = new ArrayList<String>();

    private int mCurTrackIndex = 0;

    /**
     * Track index to that track's segments as loaded from the database; tracks can differ in
     * length, which is why the track loops skip those too short for the current index.
     */
    private Map<Integer, Segment[]> mSegmentsMap = new HashMap<Integer, Segment[]>();

    /**
     * Position within every track, shared by all tracks; for an MP4 it counts chunks instead.
     */
    private int mCurSegmentIndex = 0;

    /**
     * Bytes written since the last rate sample; for HLS it sums every track's copy of one segment
     * index before the rate is computed.
     */
    private int mCurSegmentSize = 0;

    /**
     * Created without a Looper argument, so it binds to the thread that constructed the manager;
     * every listener callback runs there, not on the download thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Asset duration minus the durations of fully fetched segment indexes; asset duration minus
     * this value is what updateSeekableRange records.
     */
    private int mRemainDuration;

    /**
     * Time of the previous rate sample in milliseconds; the gap from it to now divides the bytes
     * in mCurSegmentSize.
     */
    private long mCurMillSecond;

    /**
     * Receives the master playlist, or the first MP4 range, for a download being prepared. On 200
     * or 206 for a media URL the MP4 or master handler takes over and posts its own messages, so
     * success returns early. Every other path marks the download FAILED and posts
     * MESSAGE_PREPARE_FAIL, which dequeues it and moves on to the next preparation.
     */
    private Downloader.OnDownLoadCompleteListener mOnMasterPlaylsitDownloadedListener = new Downloader.OnDownLoadCompleteListener() {

        @Override public void onDownLoadComplete(int xResponseCode, byte xData[], int xTotalLength, String xUrl,
                Object xValue) {

            NMPLog.d(TAG, "Enter with xResponseCode: " + xResponseCode + " xUrl:" + xUrl);

            boolean bRet = false;

            // xValue is the Download that prepare() passed as the request tag.
            Download cur_Download = (Download) xValue;

            switch (xResponseCode) {
                case 200:
                case 206:
                    // A handler that returns false has set its own reason where it had one; only a
                    // non-media URL gets ERROR_HTTP_DATA_ERROR here.
                    if (Parser.isMediaUrl(xUrl)) {
                        if (cur_Download.mIsmp4) {
                            bRet = handleMP4DownloadPrepared(xTotalLength, xUrl, cur_Download);
                        } else {
                            bRet = handleMasterPlaylistDownloaded(xData, xUrl, cur_Download);
                        }
                        if(bRet) {
                            NMPLog.d(TAG, "Leave with success.");
                            return;
                        }
                    } else {
                        cur_Download.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
                    }
                    break;
                // 414 and code 5 both map to the redirect error; any code not listed falls to the
                // unhandled-code error.
                case 414:
                case 5:
                    cur_Download.mReason = DownloadError.ERROR_HTTP_TOO_MANY_REDIRECTS;
                    break;
                default:
                    cur_Download.mReason = DownloadError.ERROR_HTTP_UNHANDLED_CODE;
                    break;
            }

            cur_Download.mState = DownloadState.STATE_FAILED;

            Message msg = Message.obtain(mDownloadHandler, MESSAGE_PREPARE_FAIL, cur_Download);
            mDownloadHandler.sendMessage(msg);

            NMPLog.d(TAG, "Leave.");
        }

    };

    /**
     * Receives one media playlist during preparation. Success hands control to
     * handleMediaPlaylistDownloaded, which posts MESSAGE_PREPARING for the next playlist or
     * MESSAGE_PREPARED. A failure is also written to the database record, since that record was
     * inserted when the master playlist was handled.
     */
    private Downloader.OnDownLoadCompleteListener mOnMediaPlaylsitDownloadedListener = new Downloader.OnDownLoadCompleteListener() {

        @Override public void onDownLoadComplete(int xResponseCode, byte xData[], int xTotalLength, String xUrl,
                Object xValue) {

            NMPLog.d(TAG, "Enter with xResponseCode: " + xResponseCode + " xUrl:" + xUrl);

            boolean bRet = false;

            Download cur_Download = (Download) xValue;

            switch (xResponseCode) {
                case 200:
                case 206:
                    if (xData != null) {
                        bRet = handleMediaPlaylistDownloaded(xData, xUrl, cur_Download);
                        if(bRet) {
                            NMPLog.d(TAG, "Leave with success.");
                            return;
                        }
                    }
                    // Reached both for a null body and for a false return from the handler, so
                    // either case ends with ERROR_HTTP_DATA_ERROR.
                    cur_Download.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
                    break;
                case 414:
                case 5:
                    cur_Download.mReason = DownloadError.ERROR_HTTP_TOO_MANY_REDIRECTS;
                    break;
                default:
                    cur_Download.mReason = DownloadError.ERROR_HTTP_UNHANDLED_CODE;
                    break;
            }

            cur_Download.mState = DownloadState.STATE_FAILED;
            Message msg = Message.obtain(mDownloadHandler, MESSAGE_PREPARE_FAIL, cur_Download);
            mDownloadHandler.sendMessage(msg);
            mDownloadDBHandler.updatePreparingDownload(cur_Download);

            NMPLog.d(TAG, "Leave.");
        }
    };

    /**
     * Receives each segment or MP4 chunk of mCurDownload. On success the MP4 or segment handler
     * writes the data and posts the next message itself. Otherwise the download is marked FAILED
     * or, for code 6, PAUSED; the matching MESSAGE_FAIL or MESSAGE_PAUSE is posted so the manager
     * returns to IDLE, and the record is updated in the database.
     */
    private Downloader.OnDownLoadCompleteListener mOnSegemtDownloadedListener = new Downloader.OnDownLoadCompleteListener() {

        @Override public void onDownLoadComplete(int xResponseCode, byte xData[], int xTotalLength, String xUrl,
                Object xValue) {

            NMPLog.d(TAG, "Enter with xResponseCode: " + xResponseCode + " xUrl:" + xUrl);

            boolean bRet = false;

            Download cur_Download = (Download) xValue;

            int what = MESSAGE_FAIL;

            switch (xResponseCode) {
                case 200:
                case 206:
                    if (xData != null && Parser.isSegmentUrl(xUrl)) {
                        if (cur_Download.mIsmp4) {
                            bRet = handleMp4Downloaded(xData, xUrl, cur_Download);
                            if(bRet) {
                                NMPLog.d(TAG, "Leave download mp4 with success.");
                                return;
                            }
                        } else {
                            bRet = handleSegmentDownloaded(xData, xUrl, cur_Download);
                            if(bRet) {
                                NMPLog.d(TAG, "Leave with success.");
                                return;
                            }
                        }
                    } else {
                        cur_Download.mState = DownloadState.STATE_FAILED;
                        cur_Download.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
                    }
                    break;
                case 414:
                case 5:
                    cur_Download.mState = DownloadState.STATE_FAILED;
                    cur_Download.mReason = DownloadError.ERROR_HTTP_TOO_MANY_REDIRECTS;
                    break;
                // Code 6 is treated as a pause rather than a failure, so no reason is set and
                // resumeDownload can continue later.
                case 6:
                    what = MESSAGE_PAUSE;
                    cur_Download.mState = DownloadState.STATE_PAUSED;
                    break;
                default:
                    cur_Download.mState = DownloadState.STATE_FAILED;
                    cur_Download.mReason = DownloadError.ERROR_HTTP_UNHANDLED_CODE;
                    break;
            }

            Message msg = Message.obtain(mDownloadHandler, what, cur_Download);
            mDownloadHandler.sendMessage(msg);
            mDownloadDBHandler.updateProgressingDownload(cur_Download);

            NMPLog.d(TAG, "Leave.");
        }
    };

    /**
     * Leaves every collaborator null; init must supply them before any other method is used.
     */
    public DownloadManagerImp() {

    }

    /**
     * Wires its own collaborators: two Downloaders, the database (opened and scanned before
     * anything can query it) and a background HandlerThread. The thread is started before
     * getLooper is called, because the handler needs that thread's Looper.
     */
    public DownloadManagerImp(Context context) {

        mContext = context;

        mPlaylistDownloader = new Downloader();
        mSegmentDownloader = new Downloader();

        mDownloadDBHandler = new DownloadDBHandler(context);
        mDownloadDBHandler.open();
        mDownloadDBHandler.scanAndUpdateDownloadState();

        mHandlerThread = new HandlerThread("DownloadManagerThread", Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        mDownloadHandler = new DownloadHandler(mHandlerThread.getLooper());
    }

    /**
     * Takes its collaborators from the caller instead of building them. The database is opened and
     * scanned here as in the Context constructor; the thread is not started here and
     * downloadHandler is stored as given, so the caller binds it to a running thread.
     */
    public void init(Context context, Downloader playlistDownloader, Downloader segmentDownloader,
            DownloadDBHandler downloadDBHandler, HandlerThread handlerThread,
            DownloadHandler downloadHandler)
    {

        mContext = context;

        mPlaylistDownloader = playlistDownloader;
        mSegmentDownloader = segmentDownloader;

        mDownloadDBHandler = downloadDBHandler;
        mDownloadDBHandler.open();
        mDownloadDBHandler.scanAndUpdateDownloadState();

        mHandlerThread = handlerThread;
        mDownloadHandler = downloadHandler;
    }

    /**
     * Returns true only when a non-null listener not already present is added; a duplicate is
     * refused rather than notified twice.
     */
    public boolean registerDownloadStateListener(IDownloadListener xListener) {
        boolean bRet = false;

        if (xListener == null) {
            NMPLog.e(TAG, "Error: xListener is null");
        } else {
            synchronized (mListeners) {
                if (mListeners.contains(xListener)) {
                    NMPLog.e(TAG, "Error: xListener is already registered");
                } else {
                    bRet = mListeners.add(xListener);
                }
            }
        }

        return bRet;
    }

    /**
     * Returns whether the listener was present; null gives false.
     */
    public boolean unregisterDownloadStateListener(IDownloadListener xListener) {
        boolean bRet = false;

        if (xListener == null) {
            NMPLog.e(TAG, "Error: xListener is null");
        } else {
            synchronized (mListeners) {
                bRet = mListeners.remove(xListener);
            }
        }

        return bRet;
    }

    /**
     * Accepts any non-null path without checking it; write access is checked later through
     * DevicePermissions when downloads are registered, started, resumed or removed.
     */
    public boolean setStorage(String xPath) {
        boolean bRet = false;

        if (xPath == null) {
            NMPLog.e(TAG, "Error: xPath is null");
        } else {
            mStorageRoot = xPath;
            NMPLog.d(TAG, "StorageRoot : " + mStorageRoot);
            bRet = true;
        }

        return bRet;
    }

    public String getStorage() {
        return mStorageRoot;
    }

    /**
     * Returns the new download's UUID at once while preparation runs on the handler thread, with
     * the outcome reported through listeners. Returns null for a null URL or when no listener or
     * storage root is set. A random UUID is drawn again until the database accepts it. Without
     * write permission the download goes straight to MESSAGE_FAIL with ERROR_NO_STORAGE_ACCESS and
     * never enters the preparation queue.
     */
    public String registerDownload(String xUrl) {

        String uuid = null;

        NMPLog.d(TAG, "Enter with xUrl: " + xUrl);

        if (xUrl == null) {

            NMPLog.e(TAG, "Error xUrl is null");

        } else if (checkListenersAndStorage()) {

            uuid = UUID.randomUUID().toString();

            NMPLog.i(TAG, "uuid: " + uuid);

            while (!mDownloadDBHandler.isUUIDUsable(uuid))
            {
                uuid = UUID.randomUUID().toString();
                NMPLog.i(TAG, "uuid: " + uuid);
            }

            Download cur_Download = new Download(uuid, xUrl);

            Message msg = null;

            if (DevicePermissions.isWritePermissionGranted(mContext, mStorageRoot) == false)
            {
                cur_Download.mState = DownloadState.STATE_FAILED;
                cur_Download.mReason = DownloadError.ERROR_NO_STORAGE_ACCESS;
                msg = Message.obtain(mDownloadHandler, MESSAGE_FAIL, cur_Download);
            } else {
                msg = Message.obtain(mDownloadHandler, MESSAGE_PREPARE, cur_Download);
            }

            mDownloadHandler.sendMessage(msg);

            NMPLog.d(TAG, "Leave with uuid: " + uuid);
        }

        return uuid;
    }

    /**
     * Returns null when the database handler is absent, as after the no-argument constructor
     * without init.
     */
    public Download[] getDownloads() {

        Download[] arrDownload = null;

        if (mDownloadDBHandler == null) {
            NMPLog.e(TAG, "ERROR: DownloadDB handler is null");
        } else {
            arrDownload = mDownloadDBHandler.getDownloads();
        }

        return arrDownload;
    }

    public Download getDownloadByUUID(String xUUID) {

        Download download = null;

        if (checkStringAndDBHandler(xUUID))
        {
            download = mDownloadDBHandler.getDownloadByUUID(xUUID);
        }

        return download;
    }

    /**
     * True only for a non-null string with a database handler present; shared by the lookups by
     * UUID and by content id.
     */
    private boolean checkStringAndDBHandler(String xStr) {

        boolean bRet =  false;

        if (xStr == null) {
            NMPLog.e(TAG, "Error input string is null");
        } else {
            if (mDownloadDBHandler == null) {
                NMPLog.e(TAG, "ERROR: DownloadDB handler is null");
            } else {
                bRet = true;
            }
        }

        return bRet;
    }

    public Download[] getDownloadByContentId(String xContentID) {

        Download arrDownload[] = null;

        if (checkStringAndDBHandler(xContentID)) {
            arrDownload = mDownloadDBHandler.getDownloadByContentId(xContentID);
        }

        return arrDownload;
    }

    /**
     * Compares against the manager-wide state, not the download's own state: while one download is
     * RUNNING, startDownload for any UUID fails here because it needs IDLE.
     */
    private boolean checkUUIDAndDownloadState(String xUUID, int xState) {

        boolean bRet = false;

        if (xUUID == null) {
            NMPLog.e(TAG, "Error xUUID is null");
        } else if (mDownloadState != xState) {
            NMPLog.w(TAG, "Error: DownloadManager status is not right");
        } else {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Checks listeners first, then storage; both must be set or the request is refused with a log
     * entry.
     */
    private boolean checkListenersAndStorage() {

        boolean bRet = false;

        if (mListeners.isEmpty()) {

            NMPLog.e(TAG, "Fatal Error: APP must regist IDownloadListener firstly");

        } else if (mStorageRoot == null) {

            NMPLog.e(TAG, "Fatal Error: APP must setStorage firstly");

        } else {

            bRet = true;
        }

        return bRet;
    }

    /**
     * Queues the start of a prepared download at one variant. The bitrate must equal some
     * MediaInfo.mBitrate exactly; an MP4 has a single entry with bitrate 0, so 0 is the value to
     * pass. Only STATE_PREPARED starts and returns true; a download already FAILED is reported
     * again through MESSAGE_FAIL, and the other states only log. The segment tables are filled
     * later, inside start() on the handler thread.
     */
    public boolean startDownload(String xUUID, int xBitrate) {

        boolean bRet = false;

        NMPLog.d(TAG, "Enter with  xUUID: " + xUUID + ", xBitrate: " + xBitrate);

        if (checkUUIDAndDownloadState(xUUID, DOWNLOAD_IDLE) && checkListenersAndStorage()) {
            if (xBitrate < 0) {
                NMPLog.e(TAG, "Error xBitrate is less than zero");
            } else {
                Download cur_Download = mDownloadDBHandler.getDownloadByUUID(xUUID);
                if (cur_Download == null) {
                    NMPLog.e(TAG, "Error: Download with xUUID is not exist");
                } else if (!isBitrateValid(cur_Download, xBitrate)) {
                    NMPLog.e(TAG, "Error: Download with xBitrate is not exist");
                } else {

                    // A missing write permission turns the download to FAILED before the switch,
                    // so whatever its stored state it takes the FAILED branch and listeners hear
                    // of it; this change is not written to the database here.
                    if (DevicePermissions.isWritePermissionGranted(mContext, mStorageRoot) == false)
                    {
                        cur_Download.mState = DownloadState.STATE_FAILED;
                        cur_Download.mReason = DownloadError.ERROR_NO_STORAGE_ACCESS;
                    }

                    switch (cur_Download.mState) {
                        case STATE_PREPARING:
                            NMPLog.e(TAG, "Error: This Download is preparing, waiting for the state changed of prepared");
                            break;
                        case STATE_FAILED: {
                            NMPLog.e(TAG, "Fatal error: This Download already failed before, app only can delete it");
                            Message msg = Message.obtain(mDownloadHandler, MESSAGE_FAIL, cur_Download);
                            mDownloadHandler.sendMessage(msg);
                        }
                        break;
                        case STATE_PREPARED: {
                            // Set to RUNNING here rather than on the handler thread, so a second
                            // startDownload or resumeDownload is refused before MESSAGE_START is
                            // processed.
                            mDownloadState = DOWNLOAD_RUNNING;
                            mSegmentsKeylist.clear();
                            mSegmentsMap.clear();

                            // Work proceeds on a new Download built from the database record; the
                            // bitrate rides in arg2 with no object.
                            mCurDownload = new Download(cur_Download);
                            Message msg = Message.obtain(mDownloadHandler, MESSAGE_START, 0, xBitrate, null);
                            mDownloadHandler.sendMessage(msg);
                            bRet = true;
                        }
                        break;
                        case STATE_PAUSED:
                            NMPLog.e(TAG, "Error: This Download is paused, call resume instead");
                            break;
                        case STATE_RUNNING:
                            NMPLog.e(TAG, "Error: This Download is running");
                            break;
                        case STATE_SUCCESSFUL:
                            NMPLog.e(TAG, "Error: This Download already success");
                            break;
                        default:
                            break;
                    }

                    NMPLog.d(TAG, "Leave with " + bRet);
                }
            }
        }

        return bRet;
    }

    /**
     * Only flags the request: the segment in flight completes, then its handler marks the download
     * PAUSED, saves it and posts MESSAGE_PAUSE. Requires the manager RUNNING and mCurDownload
     * already RUNNING, which start() or resume() sets on the handler thread, so a pause issued
     * before MESSAGE_START has been handled is refused.
     */
    public boolean pauseDownload(String xUUID) {

        boolean bRet = false;

        NMPLog.d(TAG, "Enter with  xUUID" + xUUID);

        if (checkUUIDAndDownloadState(xUUID, DOWNLOAD_RUNNING)) {
            if (!xUUID.equals(mCurDownload.mUUID) || mCurDownload.mState != DownloadState.STATE_RUNNING) {
                NMPLog.e(TAG, "Error Download with xUUID is not running");
            } else {
                mDownloadState = DOWNLOAD_PAUSING;
                bRet = true;
                NMPLog.d(TAG, "Leave with " + bRet);
            }
        }

        return bRet;
    }

    /**
     * Continues a paused download from its stored counters. The in-memory mCurDownload is kept
     * when its UUID matches; otherwise the record is reloaded from the database. Missing write
     * permission fails the download through MESSAGE_FAIL, and any state other than PAUSED is
     * refused. The manager goes RUNNING at once and resume() rebuilds the segment tables on the
     * handler thread.
     */
    public boolean resumeDownload(String xUUID) {

        boolean bRet = false;

        NMPLog.d(TAG, "Enter with  xUUID" + xUUID);

        if (checkUUIDAndDownloadState(xUUID, DOWNLOAD_IDLE) && checkListenersAndStorage()) {
            if (mCurDownload == null || !xUUID.equals(mCurDownload.mUUID)) {
                mCurDownload = mDownloadDBHandler.getDownloadByUUID(xUUID);
            }

            if (mCurDownload == null) {
                NMPLog.e(TAG, "Error Download with xUUID is not exist");
            } else if (DevicePermissions.isWritePermissionGranted(mContext, mStorageRoot) == false)
            {
                mCurDownload.mState = DownloadState.STATE_FAILED;
                mCurDownload.mReason = DownloadError.ERROR_NO_STORAGE_ACCESS;

                Message msg = Message.obtain(mDownloadHandler, MESSAGE_FAIL, mCurDownload);
                mDownloadHandler.sendMessage(msg);
            } else if (mCurDownload.mState != DownloadState.STATE_PAUSED) {

                NMPLog.e(TAG, "Error Download with xUUID is not paused");
            } else {
                mDownloadState = DOWNLOAD_RUNNING;
                mSegmentsKeylist.clear();
                mSegmentsMap.clear();

                Message msg = Message.obtain(mDownloadHandler, MESSAGE_RESUME);
                mDownloadHandler.sendMessage(msg);

                bRet = true;
                NMPLog.d(TAG, "Leave with " + bRet);
            }
        }

        return bRet;
    }

    /**
     * Queues deletion of a download's record, segment rows, files and seekable range. Without
     * write permission nothing happens and false is returned. Two cases are refused: a download
     * still queued for preparation, whose playlist fetch may be in flight, and the running
     * mCurDownload, which must be paused first. Queue membership is tested with contains on a
     * fresh object from the database, so it relies on Download's equality.
     */
    public boolean removeDownload(String xUUID) {

        NMPLog.d(TAG, "Enter with uuid " + xUUID);

        boolean bRet = false;

        if (xUUID == null) {

            NMPLog.e(TAG, "Error xUUID is null");

        } else if (DevicePermissions.isWritePermissionGranted(mContext, mStorageRoot))
        {
            Download cur_Download = mDownloadDBHandler.getDownloadByUUID(xUUID);
            if (cur_Download == null) {

                NMPLog.e(TAG, "Error Download with xUUID is not exist");

            } else {

                switch (cur_Download.mState) {
                    case STATE_PREPARING:
                        // A download in STATE_PREPARING that is not in the queue can still be
                        // removed; MESSAGE_REMOVE then restarts the preparation loop.
                        if (mPreparingQueue.contains(cur_Download)) {

                            NMPLog.e(TAG, "Leave with Error, app need waitting for prepared triggerd firstly");
                            return bRet;
                        }
                        break;
                    case STATE_RUNNING:
                        // A RUNNING record whose UUID is not mCurDownload's is let through, since
                        // only mCurDownload has segments being fetched.
                        if (mCurDownload != null && xUUID.equals(mCurDownload.mUUID)) {

                            NMPLog.e(TAG, "Leave with Error, app need pause current download firstly");

                            return bRet;
                        }
                        break;
                    default:
                        break;
                }

                Message msg = Message.obtain(mDownloadHandler, MESSAGE_REMOVE, cur_Download);
                mDownloadHandler.sendMessage(msg);

                bRet = true;
                NMPLog.d(TAG, "Leave with " + bRet);
            }
        }
        return bRet;
    }

    /**
     * Passes the pair straight to the database; only a null UUID is rejected, and xUserData may be
     * null.
     */
    public void setPrivateMetadata(String xUUID, String xUserData) {

        if (xUUID == null) {
            NMPLog.e(TAG, "Error xUUID is null");
        } else {
            mDownloadDBHandler.updatePrivateMetadata(xUUID, xUserData);
        }
    }

    /**
     * Returns null for a null UUID, otherwise whatever the database holds for it.
     */
    public String getPrivateMetadata(String xUUID) {
        String str = null;

        if (xUUID == null) {
            NMPLog.e(TAG, "Error xUUID is null");
        } else {
            str = mDownloadDBHandler.getPrivateMetadata(xUUID);
        }

        return str;
    }

    /**
     * Runs every state change on the download thread. Each case either starts the next network
     * request or updates queues and state, and then posts a listener notification to mHandler.
     * Runnables that read mCurDownload read it when they run on the listener thread, not when
     * posted, so they see its state at that moment.
     */
    public class DownloadHandler extends Handler {

        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override public void handleMessage(Message msg) {

            NMPLog.i(TAG, "msg.what=" + msg.what);

            // Cast before the switch; it is null for MESSAGE_START and MESSAGE_RESUME, whose cases
            // do not use it.
            final Download dl = (Download) msg.obj;

            switch (msg.what) {
                // Stops the download thread's Looper and closes the database; messages still
                // queued are not handled afterwards.
                case MESSAGE_QUIT:
                    Looper.myLooper().quit();
                    mDownloadDBHandler.close();
                    break;
                // Posted by the MP4 and master-playlist handlers after insertion into the database
                // and queued before the PREPARING or PREPARED message they post, so listeners hear
                // of the download before its state changes.
                case MESSAGE_ADDED:
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            synchronized (mListeners) {
                                for (IDownloadListener listener : mListeners) {
                                    listener.onDownloadAdded(new Download(dl));
                                }
                            }
                        }
                    });
                    break;
                // Fetches the media playlist at mCurMediaIndex. handleMediaPlaylistDownloaded
                // advances that index and posts this message again until all are stored: with
                // three media playlists it runs for indexes 0, 1 and 2, and the third completion
                // posts MESSAGE_PREPARED.
                case MESSAGE_PREPARING: {

                    String curMediaUrl = dl.mAsset.mMediaPlaylists.get(dl.mAsset.mCurMediaIndex).mAbsoluteURI;

                    NMPLog.i(TAG, "media Playlist Url: " + curMediaUrl);

                    boolean bRet = mPlaylistDownloader.start(curMediaUrl, mOnMediaPlaylsitDownloadedListener,
                            (Download) msg.obj);

                    NMPLog.d(TAG, "fire Downloader result: " + bRet);
                }
                break;
                // The download leaves the queue before prepareNext runs, so prepareNext finds the
                // next waiting one at the head.
                case MESSAGE_PREPARED:
                    mPreparingQueue.remove(dl);
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            synchronized (mListeners) {
                                for (IDownloadListener listener : mListeners) {
                                    listener.onDownloadStateChange(dl);
                                }
                            }
                        }
                    });

                    prepareNext();
                    break;
                // The segment tables were cleared by startDownload; start() builds them and fires
                // the first fetch. Its result is not checked, so listeners are notified either
                // way, with mCurDownload's state as it stands when the runnable runs.
                case MESSAGE_START: {
                    int selectBitrate = msg.arg2;

                    start(selectBitrate);

                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            synchronized (mListeners) {
                                for (IDownloadListener listener : mListeners) {
                                    listener.onDownloadStateChange(new Download(mCurDownload));
                                }
                            }
                        }
                    });

                }
                break;
                // Sent after a full segment index or MP4 chunk is stored: listeners get progress
                // and then the case falls into the next fetch.
                case MESSAGE_UP_PROGRESS:
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            synchronized (mListeners) {
                                for (IDownloadListener listener : mListeners) {
                                    listener.onDownloadProgress(new Download(mCurDownload));
                                }
                            }
                        }
                    });
                    // fall through: continue with the next download
                case MESSAGE_IN_PROGRESS:
                    // For an MP4 the next range starts at chunks done times 256000: after 3 chunks
                    // the request covers 256000 bytes from byte 768000.
                    if (mCurDownload.mIsmp4) {
                        mSegmentDownloader
                                .start(mCurDownload.mURI, mOnSegemtDownloadedListener, mCurDownload,
                                        mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded *
                                                MP4_SEGMENT_SIZE,
                                        getMp4DownloadLength(mCurDownload));
                    } else {

                        // MESSAGE_IN_PROGRESS comes here directly when the same segment index
                        // still needs another track, so no progress is reported between tracks.
                        Segment curSeg = (mSegmentsMap.get(mCurTrackIndex))[mCurSegmentIndex];

                        String curDownloadUrl = curSeg.mAbsoluteURI;

                        NMPLog.i(TAG, "curDownloadUrl: " + curDownloadUrl);

                        boolean ret = false;

                        // A byte-range segment asks only for its slice; the slice is later written
                        // at the same offset in the local file.
                        if (curSeg.mIsByterange) {
                            ret = mSegmentDownloader
                                    .start(curDownloadUrl, mOnSegemtDownloadedListener, mCurDownload, curSeg.mOffset,
                                            curSeg.mLength);
                        } else {
                            ret = mSegmentDownloader.start(curDownloadUrl, mOnSegemtDownloadedListener, mCurDownload);
                        }

                        NMPLog.i(TAG, "start Downloader result: " + ret);

                    }
                    break;
                // The manager returns to IDLE so startDownload or resumeDownload can act; the
                // PAUSED state and database update were already done by the segment handler or
                // listener.
                case MESSAGE_PAUSE:
                    NMPLog.i(TAG, "pause Download with mDownloadState " + mDownloadState);

                    mDownloadState = DOWNLOAD_IDLE;
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            synchronized (mListeners) {
                                for (IDownloadListener listener : mListeners) {
                                    listener.onDownloadStateChange(new
                                            Download(mCurDownload));
                                }
                            }
                        }
                    });
                    break;
                // resume() runs on this thread and fires the first fetch; listeners are then told
                // the resulting state.
                case MESSAGE_RESUME:
                    resume();
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            synchronized (mListeners) {
                                for (IDownloadListener l : mListeners) {
                                    l.onDownloadStateChange(new Download(mCurDownload));
                                }
                            }
                        }
                    });
                    break;
                // Deletes everything for the download, then tells listeners its UUID. A download
                // still in STATE_PREPARING that reaches here was not in the queue, since
                // removeDownload refuses queued ones; the preparation loop is set RUNNING and
                // prepareNext either prepares the queue head or drops back to IDLE when the queue
                // is empty.
                case MESSAGE_REMOVE:
                    remove(dl);
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            synchronized (mListeners) {
                                for (IDownloadListener l : mListeners) {
                                    l.onDownloadRemoved(dl.mUUID);
                                }
                            }
                        }
                    });
                    if (dl.mState == DownloadState.STATE_PREPARING) {
                        mPrepareState = DOWNLOAD_RUNNING;
                        prepareNext();
                    }
                    break;
                // Any failure returns the manager to IDLE so another download can start; listeners
                // get the Download object carried by the message.
                case MESSAGE_FAIL: {
                    mDownloadState = DOWNLOAD_IDLE;
                    final Download cur_d = (Download) msg.obj;
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            synchronized (mListeners) {
                                for (IDownloadListener l : mListeners) {
                                    l.onDownloadStateChange(cur_d);
                                }
                            }
                        }
                    });
                }
                break;
                // Success also returns the manager to IDLE; the segment handler already set
                // SUCCESSFUL, reset the indexes and removed the segment rows.
                case MESSAGE_SUCCESS:
                    NMPLog.i(TAG, "Download complete.");
                    mDownloadState = DOWNLOAD_IDLE;
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            synchronized (mListeners) {
                                for (IDownloadListener l : mListeners) {
                                    l.onDownloadStateChange(new Download(mCurDownload));
                                }
                            }
                        }
                    });
                    break;
                // Same queue handling as MESSAGE_PREPARED: the failed download is dropped from the
                // queue and the next one is prepared.
                case MESSAGE_PREPARE_FAIL:
                    mPreparingQueue.remove(dl);
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            synchronized (mListeners) {
                                for (IDownloadListener listener : mListeners) {
                                    listener.onDownloadStateChange(dl);
                                }
                            }
                        }
                    });

                    prepareNext();
                    break;
                // Checks the URL both with Parser.isMediaUrl and by building a java.net.URL, which
                // serves only to catch a malformed form. A bad URL fails at once with
                // ERROR_MISFORMATTED_URI, is never queued and gets no record. A good one is
                // appended to the queue and started only when no preparation is running; otherwise
                // it waits for prepareNext.
                case MESSAGE_PREPARE: {

                    boolean bRet = dl.mURI != null && Parser.isMediaUrl(dl.mURI);

                    if (bRet) {
                        try {
                            URL url = new URL(dl.mURI);
                            NMPLog.i(TAG, "Download url :" + dl.mURI);
                        } catch (MalformedURLException e1) {
                            bRet = false;
                        }
                    }

                    if (!bRet) {

                        NMPLog.e(TAG, "Error: xUrl:" + dl.mURI + " is not a valid HLS url");

                        dl.mState = DownloadState.STATE_FAILED;
                        dl.mReason = DownloadError.ERROR_MISFORMATTED_URI;
                        mHandler.post(new Runnable() {
                            @Override public void run() {
                                synchronized (mListeners) {
                                    for (IDownloadListener listener : mListeners) {
                                        listener.onDownloadStateChange(new Download(dl));
                                    }
                                }
                            }
                        });

                    } else {

                        // Queued before prepare runs so MESSAGE_PREPARED or MESSAGE_PREPARE_FAIL
                        // can remove it and prepareNext finds the next one at the head.
                        mPreparingQueue.add(dl);
                        if (mPrepareState == DOWNLOAD_IDLE) {
                            prepare(dl);
                            mPrepareState = DOWNLOAD_RUNNING;
                        }
                    }

                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Prepares the queue head, which is the next waiting download because the finished one was
     * removed before this call; an empty queue sets the loop IDLE so the next MESSAGE_PREPARE
     * starts it again.
     */
    private void prepareNext() {

        if (mPreparingQueue.size() > 0) {

            prepare(mPreparingQueue.get(0));

        } else {
            mPrepareState = DOWNLOAD_IDLE;
        }
    }

    /**
     * Fetches the master URI with the download as the request tag, so
     * mOnMasterPlaylsitDownloadedListener gets it back as xValue. Callers discard the returned
     * value.
     */
    private boolean prepare(Download xDownload) {

        NMPLog.i(TAG, "start preparing with master URI: " + xDownload.mURI);

        boolean ret = mPlaylistDownloader.start(xDownload.mURI, mOnMasterPlaylsitDownloadedListener, xDownload);

        NMPLog.d(TAG, "Downloader start result: " + ret);

        return ret;
    }

    /**
     * Begins an MP4 download: marks it running, records the start time in whole seconds and
     * requests the chunk at chunks done times 256000, which is offset 0 while no chunk is counted.
     */
    private boolean startMp4() {
        mRemainDuration = mCurDownload.mAsset.mDuration;
        mCurDownload.mState = DownloadState.STATE_RUNNING;
        mCurMillSecond = System.currentTimeMillis();

        mCurDownload.mStartTime = (int) (mCurMillSecond / 1000);

        NMPLog.d(TAG, "mStartTime " + (mCurDownload.mStartTime));

        return mSegmentDownloader
                .start(mCurDownload.mURI, mOnSegemtDownloadedListener, mCurDownload,
                        mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded * MP4_SEGMENT_SIZE,
                        getMp4DownloadLength(mCurDownload));
    }

    /**
     * Builds the segment tables for the chosen bitrate and fires the first fetch, on the handler
     * thread, with indexes restarting at track 0, segment 0. For a master playlist it rewrites the
     * stored master to the chosen variant, sets up that variant's video media playlist and stores
     * its segment rows, then loads every track's segments from the database. A bare media playlist
     * has one track. Returns false and sets the manager IDLE when the bitrate or playlist type is
     * not usable.
     */
    private boolean start(int xBitrate) {

        boolean bRet = false;

        NMPLog.d(TAG, "Enter with bitrate " + xBitrate);

        mCurTrackIndex = 0;
        mCurSegmentIndex = 0;
        mCurSegmentSize = 0;

        if (mCurDownload.mIsmp4) {
            bRet = startMp4();
        } else {
            // Reparses the stored top playlist from the local path cut out of mLocalURI.
            Playlist playlist = new Playlist(mCurDownload.mURI, mCurDownload.mLocalURI.substring(6));

            Type type = playlist.parsePlaylist();

            Segment curSeg = null;

            switch (type) {
                case PLAYLIST_MASTER:

                    // selectMediaByBitrate also flags the variant as selected and records
                    // mSelectedBitrateIndex, which the video playlist below and resume() rely on.
                    if (!selectMediaByBitrate(playlist, xBitrate)) {
                        mDownloadState = DOWNLOAD_IDLE;
                        NMPLog.e(TAG, "Error xBitrate is not exist");
                        return bRet;
                    } else {
                        NMPLog.i(TAG, "Download has master playlist,  modify master playlist with pointed bitrate");

                        ArrayList<MediaTrack> mediaPlaylists = playlist.getStreamInfs(xBitrate);

                        NMPLog.d(TAG, "mediaPlaylists size: " + mediaPlaylists.size());

                        // Video segment rows are stored here, not during preparation, since only
                        // now is the variant known. With bitrate 800000 the folder is VIDEO_800000
                        // and the playlist <root>/<uuid>/VIDEO_800000.m3u8, built with that
                        // variant's recorded URI and rewritten to point at the folder.
                        String mediaPlaylistFolder = mStorageRoot + "/" + mCurDownload.mUUID;

                        // update media playlist, select master playlist bitrate
                        String mediaFolderName = "VIDEO" + "_" + xBitrate;
                        String localMediaPlaylist = mediaPlaylistFolder + "/" + mediaFolderName + ".m3u8";

                        Playlist videoPlaylist = new Playlist(mCurDownload.mAsset.mMediasInfo[mSelectedBitrateIndex].mURI,
                                localMediaPlaylist);

                        Type pt = videoPlaylist.parsePlaylist();
                        if(pt == Type.PLAYLIST_MEDIA) {
                            videoPlaylist.modifyMediaPlaylist(mediaFolderName);
                            mDownloadDBHandler
                                                        .insertSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable, mediaFolderName,
                                                                videoPlaylist.getTrackSegments());
                        }else {
                            NMPLog.w(TAG, "video playlist not valid");
                        }

                        // One folder and one segment table per track of the chosen variant, keyed
                        // by list position so mSegmentsMap key i and mSegmentsKeylist entry i
                        // describe the same track.
                        for (int index = 0; index < mediaPlaylists.size(); index++) {

                            mediaFolderName = mediaPlaylists.get(index).mType + "_" + mediaPlaylists.get(index).mName;

                            NMPLog.d(TAG, "mediaFolderName: " + mediaFolderName);

                            String mediaFolderPath = mediaPlaylistFolder + "/" + mediaFolderName;

                            File f = new File(mediaFolderPath);
                            // The folder name comes from the playlist, so it is created only when
                            // its canonical path stays inside the download folder; an escaping
                            // name gets no folder, and handleSegmentDownloaded later refuses its
                            // writes.
                            if (isPathInside(mediaPlaylistFolder, mediaFolderPath)) {
                                f.mkdir();
                            }

                            Segment[] curSegments = mDownloadDBHandler
                                    .getSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable, mediaFolderName);

                            mSegmentsMap.put(index, curSegments);
                            mSegmentsKeylist.add(mediaFolderName);
                        }

                        // The first fetch is track 0, segment 0.
                        curSeg = (mSegmentsMap.get(mCurTrackIndex))[mCurSegmentIndex];

                        NMPLog.d(TAG, "curSeg: " + curSeg);
                    }

                    break;
                case PLAYLIST_MEDIA:

                    NMPLog.i(TAG, "Download has no master playlist, start from segment directly....");

                    // A bare media playlist counts as variant 0 with a single track, so key 0 in
                    // mSegmentsMap matches mCurTrackIndex 0.
                    mSelectedBitrateIndex = 0;

                    ArrayList<MediaTrack> mediaPlaylists = playlist.getStreamInfs(mSelectedBitrateIndex);

                    String mediaFolderName = mediaPlaylists.get(mCurTrackIndex).mType + "_" + mediaPlaylists
                            .get(mCurTrackIndex).mName;

                    Segment[] curSegments = mDownloadDBHandler
                            .getSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable, mediaFolderName);

                    mSegmentsKeylist.add(mediaFolderName);
                    mSegmentsMap.put(mSelectedBitrateIndex, curSegments);

                    curSeg = (mSegmentsMap.get(mCurTrackIndex))[mCurSegmentIndex];

                    break;
                default:
                    NMPLog.e(TAG, "Error Main Playlist type, wild happen...");
                    mDownloadState = DOWNLOAD_IDLE;
                    return bRet;
            }

            // Common to both playlist types: running state, start time in whole seconds, and the
            // full duration still to fetch.
            mCurDownload.mState = DownloadState.STATE_RUNNING;
            mCurMillSecond = System.currentTimeMillis();

            mCurDownload.mStartTime = (int) (mCurMillSecond / 1000);

            NMPLog.d(TAG, "mStartTime " + (mCurDownload.mStartTime));

            mRemainDuration = mCurDownload.mAsset.mDuration;

            // Byte-range segments request only their slice; the others request the whole URI.
            if (curSeg.mIsByterange) {

                bRet = mSegmentDownloader
                        .start(curSeg.mAbsoluteURI, mOnSegemtDownloadedListener, mCurDownload, curSeg.mOffset,
                                curSeg.mLength);

            } else {

                bRet = mSegmentDownloader
                        .start(curSeg.mAbsoluteURI, mOnSegemtDownloadedListener, mCurDownload);
            }

            NMPLog.d(TAG, "Leave with ret " + bRet);
        }

        return bRet;

    }

    /**
     * Continues an MP4 at the chunk after the last one counted: with 5 chunks done,
     * mCurSegmentIndex becomes 5 and the request starts at byte 1280000. The rate sample restarts
     * now.
     */
    private boolean resumeMp4() {

        mCurDownload.mState = DownloadState.STATE_RUNNING;
        mCurMillSecond = System.currentTimeMillis();
        mRemainDuration = mCurDownload.mAsset.mDuration;

        mCurSegmentSize = 0;
        mCurSegmentIndex = mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded;

        return mSegmentDownloader
                .start(mCurDownload.mURI, mOnSegemtDownloadedListener, mCurDownload,
                        mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded * MP4_SEGMENT_SIZE,
                        getMp4DownloadLength(mCurDownload));
    }

    /**
     * Rebuilds the segment tables of a paused HLS download and fires the fetch where it stopped.
     * The variant is the one flagged mSelected, and the resume index is that variant's segment
     * count, which advances only after every track holding an index is stored, so it names the
     * first index not fully done. The master playlist is not rewritten again here.
     */
    private boolean resume() {

        boolean bRet = false;

        NMPLog.d(TAG, "Enter");

        if (mCurDownload.mIsmp4) {
            NMPLog.d(TAG, "Leave with start mp4");
            bRet = resumeMp4();
        } else {
            Playlist playlist = new Playlist(mCurDownload.mURI, mCurDownload.mLocalURI.substring(6));

            Type type = playlist.parsePlaylist();

            Segment curSeg = null;

            // The track search starts at 0 for both playlist types.
            mCurTrackIndex = 0;

            switch (type) {
                case PLAYLIST_MASTER:

                    // -1 means no variant was ever flagged by selectMediaByBitrate; then the
                    // manager goes IDLE and nothing is fetched.
                    int selectBitrate = getSelectMediaBitrate();

                    if (selectBitrate == -1) {
                        mDownloadState = DOWNLOAD_IDLE;
                        NMPLog.e(TAG, "Error xBitrate is not exist");
                        return bRet;
                    } else {
                        NMPLog.i(TAG, "Download has master playlist");

                        ArrayList<MediaTrack> mediaPlaylists = playlist.getStreamInfs(selectBitrate);

                        NMPLog.d(TAG, "mediaPlaylists size: " + mediaPlaylists.size());

                        String mediaPlaylistFolder = mStorageRoot + "/" + mCurDownload.mUUID;

                        String mediaFolderName;

                        for (int index = 0; index < mediaPlaylists.size(); index++) {

                            mediaFolderName =
                                    mediaPlaylists.get(index).mType + "_" + mediaPlaylists.get(index).mName;

                            NMPLog.d(TAG, "mediaFolderName: " + mediaFolderName);

                            String mediaFolderPath = mediaPlaylistFolder + "/" + mediaFolderName;

                            File f = new File(mediaFolderPath);
                            if (isPathInside(mediaPlaylistFolder, mediaFolderPath)) {
                                f.mkdir();
                            }

                            Segment[] curSegments = mDownloadDBHandler
                                    .getSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable, mediaFolderName);

                            mSegmentsMap.put(index, curSegments);
                            mSegmentsKeylist.add(mediaFolderName);
                        }

                        // The first track long enough for this index is fetched first: with track
                        // lengths 3, 5, 5 and a count of 3, track 0 is skipped and the fetch
                        // begins at track 1, index 3.
                        mCurSegmentIndex = mCurDownload.mAsset.mMediasInfo[mSelectedBitrateIndex].mNumberOfSegmentsDownloaded;

                        while (mSegmentsMap.get(mCurTrackIndex).length <= mCurSegmentIndex) {
                            mCurTrackIndex++;
                        }

                        curSeg = (mSegmentsMap.get(mCurTrackIndex))[mCurSegmentIndex];

                        NMPLog.d(TAG, "curSeg: " + curSeg);
                    }

                    break;
                case PLAYLIST_MEDIA:

                    NMPLog.i(TAG, "Download has no master playlist, start from segment directly....");

                    mSelectedBitrateIndex = 0;

                    ArrayList<MediaTrack> mediaPlaylists = playlist.getStreamInfs(mSelectedBitrateIndex);

                    // With a single track the stored count is the resume index directly.
                    mCurSegmentIndex = mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded;

                    String mediaFolderName = mediaPlaylists.get(mCurTrackIndex).mType + "_" + mediaPlaylists
                            .get(mCurTrackIndex).mName;

                    Segment[] curSegments = mDownloadDBHandler
                            .getSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable, mediaFolderName);

                    mSegmentsKeylist.add(mediaFolderName);
                    mSegmentsMap.put(mSelectedBitrateIndex, curSegments);

                    curSeg = (mSegmentsMap.get(mCurTrackIndex))[mCurSegmentIndex];

                    break;
                default:
                    NMPLog.e(TAG, "Error Main Playlist type, wild happen...");
                    mDownloadState = DOWNLOAD_IDLE;
                    return bRet;
            }

            mCurMillSecond = System.currentTimeMillis();

            mRemainDuration = mCurDownload.mAsset.mDuration;

            mCurSegmentSize = 0;

            // Remaining duration is rebuilt by subtracting the durations of the segments before
            // the resume index on the starting track: with a duration of 60 and earlier segments
            // of 6, 6 and 4, it becomes 44.
            Segment tmpSeg[] = mSegmentsMap.get(mCurTrackIndex);

            for (int index = 0; index < mCurSegmentIndex; index++) {

                mRemainDuration -= tmpSeg[index].mDuration;
            }

            // Marked RUNNING only after the tables are built; until then pauseDownload sees PAUSED
            // and refuses.
            mCurDownload.mState = DownloadState.STATE_RUNNING;

            if (curSeg.mIsByterange) {
                bRet = mSegmentDownloader
                        .start(curSeg.mAbsoluteURI, mOnSegemtDownloadedListener, mCurDownload, curSeg.mOffset,
                                curSeg.mLength);

            } else {

                bRet = mSegmentDownloader
                        .start(curSeg.mAbsoluteURI, mOnSegemtDownloadedListener, mCurDownload);
            }

            NMPLog.d(TAG, "Leave with ret " + bRet);
        }

        return bRet;
    }

    private void remove(Download xDownload) {
        NMPLog.d(TAG, "Enter with  download uuid " + xDownload.mUUID);

        NMPLog.d(TAG, "delete download from DB ");

        mDownloadDBHandler.deleteDownload(xDownload.mUUID);
        mDownloadDBHandler.removeSegmentsInfoOfMedia(xDownload.mAsset.mIDInDBTable);

        String downloadFilePath = xDownload.mLocalURI
                .substring(7, xDownload.mLocalURI.lastIndexOf("/")); // strip the file:// scheme and the file name

        NMPLog.i(TAG, "This download local file path: " + downloadFilePath);

        deleteAllFiles(downloadFilePath);
        removeSeekableRange(xDownload.mUUID);

        NMPLog.d(TAG, "Leave");
    }

    /**
     * Finishes preparing an MP4 once its first range reply gives the total length. It makes the
     * download folder, derives the local URI from the last path part of mURI, and records one
     * MediaInfo with bitrate 0, flagged selected, whose size estimate is the total length. The
     * download becomes PREPARED before insertion; on success MESSAGE_ADDED then MESSAGE_PREPARED
     * are posted, and a false return lets the listener fail the preparation.
     */
    private boolean handleMP4DownloadPrepared(int xTotalLength, String xUrl, Download xCurDownload) {

        boolean bRet = true;

        String targetDir = mStorageRoot + "/" + xCurDownload.mUUID;

        File file = new File(targetDir);

        // A false mkdir is only logged, so an existing folder is reused.
        bRet = file.mkdir();

        NMPLog.d(TAG, "create master folder: " + targetDir);

        if(!bRet) {
            NMPLog.w(TAG, "WARNING, the directory already existed");
        }

        String localURI = "file://" + targetDir + xCurDownload.mURI.substring(xCurDownload.mURI.lastIndexOf("/"));
        xCurDownload.mLocalURI = localURI;
        NMPLog.i(TAG, "prepare local index = " + xUrl.lastIndexOf("/") + " URI -->>" + xCurDownload.mLocalURI);

        MediaInfo mediaInfo = new MediaInfo(0, xUrl);

        mediaInfo.mSelected = true;
        mediaInfo.mTotalSizeInBytesEstimate = xTotalLength;

        xCurDownload.mAsset.mMediasInfo = new MediaInfo[1];
        xCurDownload.mAsset.mMediasInfo[0] = mediaInfo;

        xCurDownload.mAsset.mContentID = "";
        xCurDownload.mAsset.mPRMSynatx = "";
        // Rounded up to whole chunks: 600000 bytes gives 2 by division, 2 * 256000 = 512000 is
        // short of 600000, so the count becomes 3.
        xCurDownload.mAsset.mNumbersOfSegments = xTotalLength / MP4_SEGMENT_SIZE;
        if(xCurDownload.mAsset.mNumbersOfSegments * MP4_SEGMENT_SIZE < xTotalLength)
        {
            xCurDownload.mAsset.mNumbersOfSegments++;
        }

        NMPLog.d(TAG, "mNumbersOfSegments =" + xCurDownload.mAsset.mNumbersOfSegments);

        xCurDownload.mState = DownloadState.STATE_PREPARED;

        bRet = mDownloadDBHandler.insertDownload(xCurDownload);

        NMPLog.d(TAG, "insert donwload to DB ret =" + bRet);

        if (bRet) {

            Message msg = Message.obtain(mDownloadHandler, MESSAGE_ADDED, xCurDownload);
            mDownloadHandler.sendMessage(msg);

            msg = Message.obtain(mDownloadHandler, MESSAGE_PREPARED, xCurDownload);
            mDownloadHandler.sendMessage(msg);
        }

        return bRet;
    }

    /**
     * Handles the top playlist of an HLS download. It is saved as index.m3u8 in the download
     * folder and parsed, and each variant it lists becomes a MediaInfo. A master playlist is
     * inserted in the database and leads to MESSAGE_PREPARING, which fetches its media playlists
     * one by one; a bare media playlist is finished here, with its segment rows stored and
     * MESSAGE_PREPARED posted. Returns false with a reason set when storing or parsing fails.
     */
    private boolean handleMasterPlaylistDownloaded(byte[] xData, String xUrl, Download xCurDownload) {

        boolean bRet = true;
        int what = 0;

        String targetDir = mStorageRoot + "/" + xCurDownload.mUUID;

        File file = new File(targetDir);
        bRet = file.mkdir();

        NMPLog.d(TAG, "create master folder: " + targetDir);

        if(!bRet) {
            NMPLog.w(TAG, "WARNING, the directory already existed");
        }

        String targetFilePath = targetDir + "/" + "index.m3u8";

        // Any write failure is reported as insufficient space.
        bRet = storeData2File(targetFilePath, xData, 0);
        if(!bRet) {
            xCurDownload.mReason = DownloadError.ERROR_INSUFFICIENT_SPACE;
        }else {
            String localURI = "file://" + targetFilePath;
            xCurDownload.mLocalURI = localURI;

            Playlist playlist = new Playlist(xUrl, targetFilePath);

            Type type = playlist.parsePlaylist();

            ArrayList<VideoInf> videoInfs = playlist.getVideoInfs();

            addMediasInfo(xCurDownload, videoInfs);

            switch (type) {
                case PLAYLIST_MASTER:
                    // The media playlists to fetch come from getStreamInfs(0); mCurMediaIndex
                    // starts the PREPARING loop at the first of them.
                    xCurDownload.mAsset.mMediaPlaylists = playlist.getStreamInfs(0);
                    xCurDownload.mAsset.mCurMediaIndex = 0;

                    if(xCurDownload.mAsset.mMediaPlaylists.size() > 0) {
                        bRet = mDownloadDBHandler.insertDownload(xCurDownload);

                        NMPLog.d(TAG, "insert donwload to DB ret =" + bRet);

                        NMPLog.i(TAG, "Download has master playlist, downloading media playlist...");

                        // The state is not changed here; the download becomes PREPARED only after
                        // its last media playlist is handled.
                        what = MESSAGE_PREPARING;
                    }
                    else {
                        bRet = false;
                        NMPLog.e(TAG, "Download has master playlist, but no valid stream");
                        xCurDownload.mReason = DownloadError.ERROR_MISFORMATTED_MANIFEST;
                    }
                    break;
                case PLAYLIST_MEDIA: {

                    // Only the first track is used; its folder name, taken from the playlist, must
                    // stay inside the download folder or preparation fails.
                    ArrayList<MediaTrack> mediaPlaylists = playlist.getStreamInfs(0);

                    String mediaFolderName = mediaPlaylists.get(0).mType + "_" + mediaPlaylists.get(0).mName;

                    if (!isPathInside(targetDir, targetDir + "/" + mediaFolderName)) {
                        bRet = false;
                        xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
                        NMPLog.e(TAG, "The media folder name is invalid: " + mediaFolderName);
                        break;
                    }

                    // The saved playlist is rewritten to refer to the track folder before the
                    // folder and the segment rows are created.
                    playlist.modifyMediaPlaylist(mediaFolderName);

                    NMPLog.d(TAG, "mediaFolderName: " + mediaFolderName);

                    xCurDownload.mAsset.mContentID = playlist.getContentID();
                    xCurDownload.mAsset.mPRMSynatx = playlist.getPrmSyntax();
                    xCurDownload.mAsset.mNumbersOfSegments = playlist.getSegmentsNum();
                    xCurDownload.mAsset.mDuration = playlist.getMediaDuration();

                    xCurDownload.mState = DownloadState.STATE_PREPARED;
                    bRet = mDownloadDBHandler.insertDownload(xCurDownload);

                    NMPLog.d(TAG, "insert donwload to DB ret =" + bRet);

                    String mediaFolderPath = targetDir + "/" + mediaFolderName;

                    new File(mediaFolderPath).mkdir();

                    mDownloadDBHandler
                            .insertSegmentsInfoOfMedia(xCurDownload.mAsset.mIDInDBTable, mediaFolderName,
                                    playlist.getTrackSegments());

                    what = MESSAGE_PREPARED;
                }
                break;
                case PLAYLIST_INVALID:
                    bRet = false;
                    xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
                    NMPLog.e(TAG, "The playlist is invalid");
                    break;
                default:
                    break;
            }

            // MESSAGE_ADDED is queued before the follow-up message on the same handler, so it is
            // processed first; what stays 0 when nothing follows.
            if(bRet) {
                Message msg = Message.obtain(mDownloadHandler, MESSAGE_ADDED, xCurDownload);
                mDownloadHandler.sendMessage(msg);
            }

            if(what != 0)
            {
                Message msg = Message.obtain(mDownloadHandler, what, xCurDownload);
                mDownloadHandler.sendMessage(msg);
            }
        }

        return bRet;
    }

    /**
     * Stores one media playlist during preparation and decides what follows. The file goes beside
     * the track folder as <type>_<name>.m3u8, and both paths must stay inside the download folder
     * because the names come from the playlist. A VIDEO track follows redirects and may supply
     * content metadata; any other track has its playlist rewritten and segment rows stored now.
     * The index then advances: the last playlist finishes preparation, the others post
     * MESSAGE_PREPARING.
     */
    private boolean handleMediaPlaylistDownloaded(byte[] xData, String xUrl, Download xCurDownload) {

        boolean bRet = true;
        int index = 0;

        String targetDir = mStorageRoot + "/" + xCurDownload.mUUID;

        File file = new File(targetDir);
        // Recreated if missing, since later writes need the download folder made when the master
        // playlist was handled.
        if(!file.isDirectory()) {
            NMPLog.w(TAG, "WARNING, " + targetDir + " is not a directory");
            bRet = file.mkdir();
        }

        // Both were set by handleMasterPlaylistDownloaded before the first MESSAGE_PREPARING.
        ArrayList<MediaTrack> mediaPlaylists = xCurDownload.mAsset.mMediaPlaylists;
        int curMediaIndex = xCurDownload.mAsset.mCurMediaIndex;

        String mediaFolderName = mediaPlaylists.get(curMediaIndex).mType + "_" + mediaPlaylists.get(curMediaIndex).mName;

        NMPLog.d(TAG, "mediaFolderName: " + mediaFolderName);

        String mediaFolderPath = targetDir + "/" + mediaFolderName;

        String targetFilePath = mediaFolderPath + ".m3u8";

        if (!isPathInside(targetDir, mediaFolderPath) || !isPathInside(targetDir, targetFilePath)) {
            bRet = false;
            NMPLog.e(TAG, "The media folder name is invalid: " + mediaFolderName);
            xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
            return bRet;
        }

        NMPLog.d(TAG, "create media playlist file: " + targetFilePath);

        bRet = storeData2File(targetFilePath, xData, 0);
        if(!bRet) {
            xCurDownload.mReason = DownloadError.ERROR_INSUFFICIENT_SPACE;
        }else {

            if (mediaPlaylists.get(curMediaIndex).mType.equals("VIDEO")) {
                String oldUrl = mediaPlaylists.get(curMediaIndex).mAbsoluteURI;
                // A redirected fetch updates the matching MediaInfo URI, so start() later builds
                // the video playlist from the final location.
                if(!oldUrl.equals(xUrl)) {
                    NMPLog.w(TAG, "WARNING, redirect media playlist, so update master playlist");
                    updateMediasInfo(xCurDownload, oldUrl, xUrl);
                }

                // A VIDEO playlist handled while the segment count is still 0 supplies the content
                // id, syntax, segment count and duration, and is checked for live content, which
                // stops preparation with ERROR_LIVE_CONTENT_NOT_SUPPORTED.
                if(xCurDownload.mAsset.mNumbersOfSegments == 0) {

                    Playlist playlist = new Playlist(xUrl, targetFilePath);
                    Type type = playlist.parsePlaylist();

                    if(playlist.isLive()) {
                        bRet = false;
                        NMPLog.e(TAG, "The content is live, download is not supported");
                        xCurDownload.mReason = DownloadError.ERROR_LIVE_CONTENT_NOT_SUPPORTED;
                        return bRet;
                    }

                    if(type == Type.PLAYLIST_MEDIA) {
                        xCurDownload.mAsset.mContentID = playlist.getContentID();
                        xCurDownload.mAsset.mPRMSynatx = playlist.getPrmSyntax();
                        xCurDownload.mAsset.mNumbersOfSegments = playlist.getSegmentsNum();
                        xCurDownload.mAsset.mDuration = playlist.getMediaDuration();
                    } else {
                        bRet = false;
                        NMPLog.e(TAG, "The playlist is invalid, please check... ");
                        xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
                        return bRet;
                    }
                }
            } else {
                Playlist playlist = new Playlist(xUrl, targetFilePath);
                Type type = playlist.parsePlaylist();
                if(type == Type.PLAYLIST_MEDIA) {
                    // Non-video tracks are rewritten to point at their folder and their segment
                    // rows stored now; video segment rows wait for start(), when the variant is
                    // chosen.
                    playlist.modifyMediaPlaylist(mediaFolderName);

                    mDownloadDBHandler
                                        .insertSegmentsInfoOfMedia(xCurDownload.mAsset.mIDInDBTable, mediaFolderName,
                                                playlist.getTrackSegments());

                } else {
                    bRet = false;
                    xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
                    return bRet;
                }
            }

            int what = 0;
            index = curMediaIndex + 1;

            // With three media playlists, handling index 2 gives 3, equal to the size, so
            // preparation ends; indexes 0 and 1 post MESSAGE_PREPARING for the next one.
            if (index == mediaPlaylists.size()) {

                NMPLog.d(TAG, "download media playlist finish, prepared");

                // Size estimates need the asset duration, which a VIDEO playlist supplied earlier
                // in this loop.
                updateMediasInfo(xCurDownload);

                xCurDownload.mState = DownloadState.STATE_PREPARED;

                bRet = mDownloadDBHandler.updatePreparingDownload(xCurDownload);
                NMPLog.i(TAG, "update donwload to DB ret =" + bRet);

                // all media playlists are done, reset the media index
                index = 0;
                what = MESSAGE_PREPARED;
            }else {
                what = MESSAGE_PREPARING;
            }

            // Saved so MESSAGE_PREPARING fetches the next playlist; reset to 0 after the last one.
            xCurDownload.mAsset.mCurMediaIndex = index;

            Message msg = Message.obtain(mDownloadHandler, what, xCurDownload);
            mDownloadHandler.sendMessage(msg);
        }

        return bRet;
    }

    /**
     * Stores one MP4 chunk and schedules the next. The bytes are written into the download folder
     * at chunks done times 256000; then the chunk count, byte total, rate and time left are
     * updated, the record is saved, and MESSAGE_UP_PROGRESS or, after the last chunk,
     * MESSAGE_SUCCESS is posted. A pending pause or remove replaces that message.
     */
    private boolean handleMp4Downloaded(byte[] xData, String xUrl, Download xCurDownload) {

        boolean bRet = true;
        int what = 0;

        String targetDir = mStorageRoot + "/" + xCurDownload.mUUID + "/";

        // The folder string ends with a slash, so the file name below is appended directly.
        File file = new File(targetDir);
        if (!file.isDirectory()) {
            NMPLog.w(TAG, "WARNING, " + targetDir + " is not a directory");
            file.mkdir();
        }

        // Only checks that mLocalURI has a slash; the file written is named from mURI.
        int pos = xCurDownload.mLocalURI.lastIndexOf("/");

        if (pos == -1) {
            bRet = false;
            NMPLog.e(TAG, "xUrl is invalid, please check... ");
            xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
        } else {
            String targetPath = targetDir + xCurDownload.mURI
                    .substring(xCurDownload.mURI.lastIndexOf("/") + 1);

            bRet = storeData2File(targetPath, xData,
                    xCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded * MP4_SEGMENT_SIZE);

            if (!bRet) {
                xCurDownload.mState = DownloadState.STATE_FAILED;
                xCurDownload.mReason = DownloadError.ERROR_INSUFFICIENT_SPACE;

            } else {
                NMPLog.i(TAG, "storeData2File done");

                mCurSegmentSize += xData.length;

                xCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded++;
                xCurDownload.mAsset.mMediasInfo[0].mTotalSizeInBytesDownloaded += xData.length;

                long newTime = System.currentTimeMillis();

                int timeUsed = (int) (newTime - mCurMillSecond);

                // Bits per millisecond, truncated, then times 1000: 256000 bytes in 2000 ms gives
                // 2048000 / 2000 = 1024, so 1024000 bit/s.
                xCurDownload.mBitrateEstimate = (mCurSegmentSize * 8 / timeUsed) * 1000;
                xCurDownload.mTimeElapsed += timeUsed;
                int remainSecond = 0;
                // Seconds left are bytes still expected over bytes per second: 10240000 bytes at
                // 1024000 bit/s (128000 bytes/s) give 80 s, stored as 80000 ms.
                if (xCurDownload.mBitrateEstimate > 0) {
                    remainSecond = (int) ((xCurDownload.mAsset.mMediasInfo[0].mTotalSizeInBytesEstimate -
                            xCurDownload.mAsset.mMediasInfo[0].mTotalSizeInBytesDownloaded) /
                            (xCurDownload.mBitrateEstimate / 8));
                    NMPLog.i(TAG, "remain -->> " + remainSecond + " s");
                    xCurDownload.mTimeRemaining = remainSecond * 1000;
                }

                NMPLog.d(TAG, "xData.length " + xData.length);
                NMPLog.d(TAG, "mCurSegmentIndex " + mCurSegmentIndex);

                mCurMillSecond = newTime;
                mCurSegmentSize = 0;

                NMPLog.d(TAG, "timeUsed " + timeUsed);
                NMPLog.d(TAG, "cur.bitrateEstimate " + xCurDownload.mBitrateEstimate);
                NMPLog.d(TAG, "cur.timeElapsed " + xCurDownload.mTimeElapsed);
                NMPLog.d(TAG, "cur.timeRemaining " + xCurDownload.mTimeRemaining);

                // Records asset duration minus mRemainDuration, which the MP4 path sets to the
                // full duration at start and resume.
                updateSeekableRange(xCurDownload.mUUID, xCurDownload.mAsset.mDuration - mRemainDuration);

                mCurSegmentIndex++;

                // mCurSegmentIndex tracks the chunk count here: start() zeroes it and resumeMp4
                // sets it to the count, so equality with mNumbersOfSegments means the last chunk
                // is stored.
                if (mCurSegmentIndex == xCurDownload.mAsset.mNumbersOfSegments) {

                    // Resets the tables and indexes for the next download and drops the segment
                    // rows, which are not read once the download is complete.
                    mSegmentsKeylist.clear();
                    mSegmentsMap.clear();
                    mSelectedBitrateIndex = 0;
                    mCurTrackIndex = 0;
                    mCurSegmentIndex = 0;
                    xCurDownload.mState = DownloadState.STATE_SUCCESSFUL;
                    mDownloadDBHandler.removeSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable);
                    what = MESSAGE_SUCCESS;

                } else {
                    what = MESSAGE_UP_PROGRESS;
                }

                mDownloadDBHandler.updateProgressingDownload(xCurDownload);
                // A pause request turns the next message into MESSAGE_PAUSE and saves PAUSED
                // unless this was the last chunk; on the last chunk the download stays SUCCESSFUL,
                // but MESSAGE_PAUSE still sets the manager IDLE and notifies listeners. REMOVING
                // turns the message into MESSAGE_REMOVE.
                switch (mDownloadState) {
                    case DOWNLOAD_PAUSING:
                        if (what != MESSAGE_SUCCESS) {
                            mCurDownload.mState = DownloadState.STATE_PAUSED;
                            mDownloadDBHandler.updateProgressingDownload(mCurDownload);
                        }
                        what = MESSAGE_PAUSE;
                        break;
                    case DOWNLOAD_REMOVING:
                        mDownloadState = DOWNLOAD_IDLE;
                        what = MESSAGE_REMOVE;
                        break;
                    default:
                        break;
                }

                Message msg = Message.obtain(mDownloadHandler, what, xCurDownload);
                mDownloadHandler.sendMessage(msg);
            }
        }

        return bRet;
    }

    /**
     * Stores one HLS segment for the current track and picks the next fetch. The file lands at
     * <root>/<uuid>/<track folder>/<segment name>, written at the segment's own offset so
     * byte-range slices of one file fill their own positions. Track and file names must stay
     * inside the download folder. After the last track holding the current index, progress is
     * counted and the index advances; otherwise the next track at the same index is fetched.
     */
    private boolean handleSegmentDownloaded(byte[] xData, String xUrl, Download xCurDownload) {

        boolean bRet = true;
        int what = 0;

        String downloadDir = mStorageRoot + "/" + xCurDownload.mUUID;
        String targetDir = downloadDir + "/" +
                mSegmentsKeylist.get(mCurTrackIndex);

        File file = new File(targetDir);
        Segment curSegAbs = (mSegmentsMap.get(mCurTrackIndex))[mCurSegmentIndex];

        // Two checks on canonical paths: the track folder inside the download folder, and the file
        // inside the track folder, so names with .. or links that lead outside are refused.
        boolean bInside = isPathInside(downloadDir, targetDir)
                && isPathInside(targetDir, targetDir + "/" + curSegAbs.mFileName);

        // The folder is recreated only for names that passed the check.
        if(bInside && !file.isDirectory()) {
            NMPLog.w(TAG, "WARNING, " + targetDir + " is not a directory");
            file.mkdir();
        }

        // Only checks that the segment URI has a slash; the stored file is named from mFileName.
        int pos = curSegAbs.mAbsoluteURI.lastIndexOf("/");

        if (pos == -1) {
            bRet = false;
            NMPLog.e(TAG, "xUrl is invalid, please check... ");
            xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
        } else if (!bInside) {
            bRet = false;
            NMPLog.e(TAG, "segment file name is invalid: " + curSegAbs.mFileName);
            xCurDownload.mState = DownloadState.STATE_FAILED;
            xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
        } else {
            String targetPath = targetDir + "/" + curSegAbs.mFileName;

            NMPLog.d(TAG, "create media segment file: " + targetPath);

            bRet = storeData2File(targetPath, xData, curSegAbs.mOffset);

            if (!bRet) {
                xCurDownload.mState = DownloadState.STATE_FAILED;
                xCurDownload.mReason = DownloadError.ERROR_INSUFFICIENT_SPACE;
            } else {
                NMPLog.i(TAG, "storeData2File done");

                mCurSegmentSize += xData.length;

                // Segment index i is fetched on every track before i+1. Only after the last track
                // holding i stores its copy is the segment counted, the rate and remaining time updated, and
                // the index advanced. Tracks with fewer segments than the index are skipped. With
                // track lengths 3, 5, 5 at index 3, track 0 is skipped and tracks 1 and 2 are
                // fetched.
                if (nextTrackIndex(mCurTrackIndex + 1) == -1) {

                    // Counters advance once per index; the byte total adds only this last track's
                    // write, while mCurSegmentSize, used for the rate, holds every track's bytes
                    // for the index.
                    xCurDownload.mAsset.mMediasInfo[mSelectedBitrateIndex].mNumberOfSegmentsDownloaded++;
                    xCurDownload.mAsset.mMediasInfo[mSelectedBitrateIndex].mTotalSizeInBytesDownloaded += xData.length;

                    long newTime = System.currentTimeMillis();

                    int timeUsed = (int) (newTime - mCurMillSecond);

                    // Same rate formula as for MP4 chunks: bytes times 8 per millisecond,
                    // truncated, times 1000.
                    xCurDownload.mBitrateEstimate = (mCurSegmentSize * 8 / timeUsed) * 1000;
                    xCurDownload.mTimeElapsed += timeUsed;

                    // Time left is variant bitrate times duration still to fetch, over the
                    // measured rate in thousands: with mBitrate 800000, 100 left and 1024000
                    // measured, 80000000 / 1024 gives 78125. It stays unchanged when the rate
                    // rounds below 1000.
                    int remainDuration = mRemainDuration - curSegAbs.mDuration;
                    long remainSIze =
                            (long) xCurDownload.mAsset.mMediasInfo[mSelectedBitrateIndex].mBitrate * remainDuration;

                    int bitrateKbps = xCurDownload.mBitrateEstimate / 1000;

                    if (bitrateKbps != 0) {
                        xCurDownload.mTimeRemaining = (int) (remainSIze / (bitrateKbps));
                    }

                    NMPLog.d(TAG, "xData.length " + xData.length);
                    NMPLog.d(TAG, "mCurSegmentSize " + mCurSegmentSize);
                    NMPLog.d(TAG, "remainDuration " + remainDuration);
                    NMPLog.d(TAG, "remainSize " + remainSIze);

                    mCurMillSecond = newTime;
                    mRemainDuration = remainDuration;
                    mCurSegmentSize = 0;

                    NMPLog.d(TAG, "timeUsed " + timeUsed);
                    NMPLog.d(TAG, "cur.bitrateEstimate " + xCurDownload.mBitrateEstimate);
                    NMPLog.d(TAG, "cur.timeElapsed " + xCurDownload.mTimeElapsed);
                    NMPLog.d(TAG, "cur.timeRemaining " + xCurDownload.mTimeRemaining);

                    // Records the fetched duration, asset duration minus what remains, under the
                    // download's UUID.
                    updateSeekableRange(xCurDownload.mUUID,
                            xCurDownload.mAsset.mDuration - mRemainDuration);

                    mCurSegmentIndex++;

                    // Done when no track has a segment at the new index.
                    if (nextTrackIndex(0) == -1) {

                        mSegmentsKeylist.clear();
                        mSegmentsMap.clear();
                        mSelectedBitrateIndex = 0;
                        mCurTrackIndex = 0;
                        mCurSegmentIndex = 0;
                        xCurDownload.mState = DownloadState.STATE_SUCCESSFUL;
                        mDownloadDBHandler.removeSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable);
                        what = MESSAGE_SUCCESS;

                    } else {
                        // Restarts from the first track long enough for the new index;
                        // nextTrackIndex(0) has just shown one exists.
                        mCurTrackIndex = 0;
                        while (mSegmentsMap.get(mCurTrackIndex).length <=
                                mCurSegmentIndex) {

                            mCurTrackIndex++;
                        }
                        what = MESSAGE_UP_PROGRESS;
                    }

                    mDownloadDBHandler.updateProgressingDownload(xCurDownload);
                } else {

                    // Moves to the next track holding the current index, skipping shorter ones;
                    // the check above guarantees one exists. MESSAGE_IN_PROGRESS fetches it
                    // without a progress notification.
                    mCurTrackIndex++;
                    while (mSegmentsMap.get(mCurTrackIndex).length <=
                            mCurSegmentIndex) {
                        mCurTrackIndex++;
                    }
                    what = MESSAGE_IN_PROGRESS;
                }

                NMPLog.i(TAG, "mCurTrackIndex: " + mCurTrackIndex);
                NMPLog.i(TAG, "mCurSegmentIndex: " + mCurSegmentIndex);

                // Same pause and remove handling as for MP4 chunks: a pending pause takes effect
                // after this write and saves PAUSED unless the download just completed.
                switch (mDownloadState) {
                    case DOWNLOAD_PAUSING:
                        if (what != MESSAGE_SUCCESS) {
                            mCurDownload.mState = DownloadState.STATE_PAUSED;
                            mDownloadDBHandler.updateProgressingDownload(mCurDownload);
                        }
                        what = MESSAGE_PAUSE;
                        break;
                    case DOWNLOAD_REMOVING:
                        mDownloadState = DOWNLOAD_IDLE;
                        what = MESSAGE_REMOVE;
                        break;
                    default:
                        break;
                }

                Message msg = Message.obtain(mDownloadHandler, what, xCurDownload);
                mDownloadHandler.sendMessage(msg);
            }

        }

        return bRet;
    }

    /**
     * First track index from xFrom on that has a segment at mCurSegmentIndex, or -1.
     */
    private int nextTrackIndex(int xFrom) {
        // Bounded by the key list, which has one entry per key in mSegmentsMap.
        for (int i = xFrom; i < mSegmentsKeylist.size(); i++) {
            if (mSegmentsMap.get(i).length > mCurSegmentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces mMediasInfo with one entry per listed variant, in playlist order, each holding its
     * bitrate and absolute URI; isBitrateValid and selectMediaByBitrate later search this array.
     */
    private void addMediasInfo(Download xDownload, ArrayList<VideoInf> xVideoInfs) {
        xDownload.mAsset.mMediasInfo = new MediaInfo[xVideoInfs.size()];

        for (int index = 0; index < xVideoInfs.size(); index++) {

            VideoInf curInf = xVideoInfs.get(index);
            NMPLog.d(TAG, "bitrate: " + curInf.mBitrate + ", mediaUrl: " + curInf.mAbsoluteURI);
            xDownload.mAsset.mMediasInfo[index] = new MediaInfo(curInf.mBitrate, curInf.mAbsoluteURI);
        }
    }

    /**
     * Rewrites only the first entry whose URI equals xSrcUrl; when none matches the array is
     * unchanged.
     */
    private void updateMediasInfo(Download xDownload, String xSrcUrl, String xDstUrl) {
        for (int i = 0; i < xDownload.mAsset.mMediasInfo.length; i++) {
            if (xDownload.mAsset.mMediasInfo[i].mURI.equals(xSrcUrl)) {
                xDownload.mAsset.mMediasInfo[i].mURI = xDstUrl;
                NMPLog.d(TAG, i + " : dstUrl: " + xDownload.mAsset.mMediasInfo[i].mURI);
                break;
            }
        }
    }

    /**
     * Estimates each variant's size as bitrate / 8 times the asset duration: 800000 / 8 = 100000,
     * times a duration of 120, gives 12000000.
     */
    private void updateMediasInfo(Download xDownload) {
        long bitrate = 0;
        long duration = 0;

        for (int i = 0; i < xDownload.mAsset.mMediasInfo.length; i++) {
            bitrate = xDownload.mAsset.mMediasInfo[i].mBitrate / 8;
            duration = xDownload.mAsset.mDuration;
            xDownload.mAsset.mMediasInfo[i].mTotalSizeInBytesEstimate = bitrate * duration;
        }
    }

    /**
     * Exact match on any variant's bitrate; a value between two variants is refused.
     */
    private boolean isBitrateValid(Download xDownload, int xTargetBitrate) {

        boolean bRet = false;

        for (int i = 0; i < xDownload.mAsset.mMediasInfo.length; i++) {
            NMPLog.d(TAG,
                    "mediasInfo.bitrate " + xDownload.mAsset.mMediasInfo[i].mBitrate +
                            "target bitrate " + xTargetBitrate);
            if (xDownload.mAsset.mMediasInfo[i].mBitrate == xTargetBitrate) {
                bRet = true;
                break;
            }
        }

        return bRet;
    }

    /**
     * Flags the first variant with exactly this bitrate, rewrites the master playlist for it and
     * stores its index. Flags already set on other entries are left as they are, and
     * getSelectMediaBitrate takes the first flagged one.
     */
    private boolean selectMediaByBitrate(Playlist xPlayList, int xTargetBitrate) {
        boolean bRet = false;

        for (int i = 0; i < mCurDownload.mAsset.mMediasInfo.length; i++) {
            NMPLog.d(TAG,
                    "mediasInfo.bitrate " + mCurDownload.mAsset.mMediasInfo[i].mBitrate +
                            "target bitrate " + xTargetBitrate);
            if (mCurDownload.mAsset.mMediasInfo[i].mBitrate == xTargetBitrate) {
                mCurDownload.mAsset.mMediasInfo[i].mSelected = true;

                xPlayList.modifyMasterPlaylist(xTargetBitrate);
                mSelectedBitrateIndex = i;
                bRet = true;
                break;
            }
        }

        return bRet;
    }

    /**
     * Returns the first flagged variant's bitrate and, as a side effect, points
     * mSelectedBitrateIndex at it; -1 when none is flagged, which stays distinct from the MP4
     * bitrate 0.
     */
    private int getSelectMediaBitrate() {

        int bitrate = -1;

        for (int i = 0; i < mCurDownload.mAsset.mMediasInfo.length; i++) {
            if (mCurDownload.mAsset.mMediasInfo[i].mSelected) {
                mSelectedBitrateIndex = i;
                bitrate = mCurDownload.mAsset.mMediasInfo[i].mBitrate;
                break;
            }
        }

        return bitrate;
    }

    /**
     * Stores the fetched duration under the download's UUID in a preferences file named after TAG.
     * MODE_MULTI_PROCESS makes other processes reload the file when they open it, and commit
     * writes synchronously on the calling thread.
     */
    private void updateSeekableRange(String xUUID, int xNewDuration) {
        SharedPreferences editor = mContext.getSharedPreferences(TAG, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = editor.edit();
        edit.putInt(xUUID, xNewDuration);
        edit.commit();
    }

    /**
     * Drops the UUID's entry from the same preferences file when a download is removed.
     */
    private void removeSeekableRange(String xUUID) {
        SharedPreferences editor = mContext.getSharedPreferences(TAG, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = editor.edit();
        edit.remove(xUUID);
        edit.commit();
    }

    /**
     * Writes the bytes at xOffset, creating the file if needed and leaving bytes outside the
     * written range untouched, so chunks and byte-range slices can arrive separately; seeking past
     * the end extends the file. Returns false when the file cannot be opened, for instance when
     * its folder is missing, or on a write error; every caller reports both as insufficient space.
     */
    private boolean storeData2File(String xFilePath, byte[] xData, long xOffset) {

        boolean bRet = false;
        RandomAccessFile storedFile = null;

        try {
            storedFile = new RandomAccessFile(xFilePath, "rw");

            try {
                storedFile.seek(xOffset);
                storedFile.write(xData);
                storedFile.close();
                bRet = true;
            } catch (IOException e) {
                NMPLog.e(TAG, "IOException :" + e.getMessage());
                try {
                    storedFile.close();
                } catch (IOException e2) {
                    NMPLog.e(TAG, "IOException :" + e2.getMessage());
                }
            }
        } catch (FileNotFoundException e) {
            NMPLog.e(TAG, "FileNotFoundException :" + e.getMessage());
        }

        return bRet;
    }

    /**
     * True only when the canonical form of xPath lies strictly below that of xBaseDir. Canonical
     * paths resolve .. and links, so /a/b/../c becomes /a/c and fails for base /a/b; the trailing
     * separator keeps /a/bc from passing and excludes the base itself. An I/O error while
     * resolving counts as outside.
     */
    private boolean isPathInside(String xBaseDir, String xPath) {
        try {
            String base = new File(xBaseDir).getCanonicalPath();
            String target = new File(xPath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            NMPLog.e(TAG, "IOException :" + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes a file, or a folder after recursing into each entry depth first. Returns false when
     * the path is neither a file nor a folder, such as a missing path; the results of the
     * individual deletes are not reported.
     */
    private boolean deleteAllFiles(String xFilePath) {

        boolean bRet = true;

        File entity = new File(xFilePath);

        if (null == entity) {
            bRet = false;
        } else if (entity.isFile()) {
            entity.delete();
        } else if (entity.isDirectory()) {
            File[] files = entity.listFiles();
            if ((null != files) && (0 < files.length)) {
                for (File file : files) {
                    deleteAllFiles(file.getPath());
                }
            }
            entity.delete();
        } else {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Every MP4 request asks for one full chunk, whatever remains of the file.
     */
    private int getMp4DownloadLength(Download xCurDownload) {
        return MP4_SEGMENT_SIZE;
    }
}
