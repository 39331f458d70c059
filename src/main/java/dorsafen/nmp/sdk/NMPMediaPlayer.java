/*
 * Plays media through a native engine while presenting the android.media.MediaPlayer API, and adds
 * external SRT subtitles, offline playlist seek limits, program-date-time lookup and statistics
 * that are read on demand. App calls go to private native methods. Native code reports events
 * through postEventFromNative, which posts Messages to an EventHandler; the handler updates state
 * such as video size and the track list, then calls the registered listeners. A SubtitleController
 * holds the external subtitle tracks and is driven alongside start, pause, seek, stop and reset,
 * and its timed text comes back through the same handler. The visible track list is the filtered
 * native tracks followed by the external ones, and track selection maps an index in that list back
 * to a native index or to the subtitle controller.
 */
package dorsafen.nmp.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import dorsafen.nmp.sdk.caption.external.Downloader;
import dorsafen.nmp.sdk.download.Downloader.OnDownLoadCompleteListener;
import dorsafen.nmp.sdk.caption.external.SRTParser;
import dorsafen.nmp.sdk.caption.external.SubtitleController;
import dorsafen.nmp.sdk.statistics.INetworkInnerListener;
import dorsafen.nmp.sdk.statistics.IPlaybackInnerListener;
import dorsafen.nmp.sdk.statistics.IRenderingInnerListener;
import dorsafen.nmp.sdk.statistics.NetworkStatistics;
import dorsafen.nmp.sdk.statistics.PlaybackStatistics;
import dorsafen.nmp.sdk.statistics.RenderingStatistics;
import dorsafen.nmp.sdk.statistics.StatisticHelper;

public class NMPMediaPlayer extends MediaPlayer {
    private static final String TAG = "NMPMediaPlayer";

    /**
     * Public error codes; the only use in this class is setDataSource, which reports an empty path
     * as onError(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO).
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_ERROR_MALFORMED = -1007;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    public static final int MEDIA_ERROR_TIMED_OUT = -110;

    /**
     * Public info codes passed as the what argument of OnInfoListener.onInfo, which receives the
     * arg1 and arg2 of MEDIA_INFO messages unchanged.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;
    public static final int MEDIA_INFO_STARTED_AS_NEXT = 2;
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;

    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
    public static final int MEDIA_INFO_STALLED = 799;

    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;
    public static final int MEDIA_INFO_EXTERNAL_METADATA_UPDATE = 803;

    public static final int MEDIA_INFO_TIMED_TEXT_ERROR = 900;
    public static final int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;
    public static final int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;

    /**
     * These are extra values (msg.arg2) that qualify MEDIA_INFO_METADATA_UPDATE, so sharing the
     * values 1 and 2 with the info codes above causes no clash.
     */
    public static final int MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED = 1;
    public static final int MEDIA_INFO_METADATA_EXTRA_CURRENT_DATE = 2;

    // used by native code
    private long mNativeContext;

    /**
     * Kept for getSystemService in setVolume and for getSharedPreferences in getSeekableRangeInfo.
     */
    private Context mContext = null;

    /**
     * Set only by setDisplay; setSurface clears it, and while it is null the keep-screen-on flag
     * is never applied.
     */
    private SurfaceHolder mSurfaceHolder = null;
    private NMPMediaPlayer.EventHandler mEventHandler = null;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Keep-screen-on is set on the holder only while both of these are true: the app asked for it
     * and playback holds the wake state.
     */
    private boolean mScreenOnWhilePlaying;
    private boolean mStayAwake;

    /**
     * Filled from MEDIA_SET_VIDEO_SIZE events and zeroed by stop, so both getters return 0 until
     * the first size event arrives.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;

    private NMPMediaPlayer.OnTimedTextListener mOnTimedTextListener;
    private NMPMediaPlayer.OnNMPTimedMetadataAvailableListener mOnTimedMetadataAvailableListener;

    private String mPath;
    /**
     * An empty string means the source is not an offline playlist; setDataSource fills it and
     * getSeekableRangeInfo branches on it.
     */
    private String mOfflineUuid = "";
    /**
     * Replaced with null by release, after which start, pause, seek and reset would dereference
     * null.
     */
    private SubtitleController mSubtitleController = null;
    /**
     * The native track list as last received through copyTrackInfo; reset empties it and release
     * sets it to null. Identity against these elements is how getInternalTrackIndex tells native
     * tracks from external ones.
     */
    private NMPTrackInfo[] mTracks = new NMPTrackInfo[0];

    /**
     * Interface definition of a callback to be invoked when timed text
     * is available.
     */
    public interface OnTimedTextListener {
        /**
         * Called to notify client of a new timed text available.
         *
         * @param mp the {@link MediaPlayer} associated with this callback
         * @param timedText the timed text, an instance of {@link NMPTimedText}
         */
        public void onTimedText(MediaPlayer mp, NMPTimedText timedText);
    }

    /**
     * Receives ID3 tag payloads that the event handler wraps, with their timestamp, in
     * NMPTimedMetaData.
     */
    public interface OnNMPTimedMetadataAvailableListener {

        public void onTimedMetaDataAvailable(MediaPlayer mp, NMPTimedMetaData data);
    }

    /**
     * The first argument is a weak reference so native code can reach this player without keeping
     * it alive; postEventFromNative receives the same reference back.
     */
    private final native void native_setup(Object mediaplayer_this,
            long aud_def_sample_rate, int aud_def_buf_size_in_frames);

    private native void _setVideoSurface(Surface surface);

    private native void _setDataSource(String path, String[] keys,
            String[] values);

    private native String _getProgramDateTime();

    @Override
    public native void prepare();

    @Override
    public native void prepareAsync();

    private native void _start();

    private native void _stop();

    private native void _pause();

    private native void _release();

    private native void _reset();

    @Override
    public native int getCurrentPosition();

    @Override
    public native int getDuration();

    @Override
    public native boolean isPlaying();

    private native void _getTrackInfo();

    private native int getStatisticNumber(int statisticID);

    private native String getStatisticString(int statisticID);

    private native void _selectOrDeselectTrack(int index, boolean select);

    private native void _seekTo(int msec);

    private native void _surfaceChanged(int width, int height);

    private native void resetVideoSurface();

    /**
     * Native code writes the start and end of the seekable window, in milliseconds, into the
     * two-element array it is given.
     */
    private native void _getSeekableRangeInfo(long[] seekable);

    /**
     * @brief NMP extension: set maximum bandwidth allowed
     * @param bandWidth Maximum bandwidth allowed
     */
    private native void _setMaxBandwidth(int bandWidth);

    /**
     * @brief NMP extension: set track down
     * @param enable whether enable track down
     */
    private native void _setTrackDown(boolean enable);

    /**
     * @brief NMP extension: set track down threshold
     * @param ratio downloaded ratio to current segment duration
     */
    private native void _setTrackDownThreshold(float ratio);

    private final native void native_finalize();

    /**
     * @brief NMP extension: configure native debug logs
     */
    public native int setDebugLogs(int level, int enable, int seconds);

    /**
     * Runs the field initializers first, so mMediaPlayerBridge and the three statistics listeners
     * already exist when the constructor body uses them.
     */
    public NMPMediaPlayer(Context context) {
        NMPLog.d(TAG, "Enter");
        mContext = context;

        Looper looper;
        // Events are handled on the calling thread's looper. If that thread has no looper, or its
        // name contains the given text, the main looper is used instead, so listeners then run on
        // the main thread.
        if ((looper = Looper.myLooper()) == null
                || looper.getThread().getName().contains("zutubi"))
            looper = Looper.getMainLooper();
        if (looper != null) {
            mEventHandler = new NMPMediaPlayer.EventHandler(this, looper);
        }

        // check sample and buffer size
        NMPAudioSpecifications audioPrecies = new NMPAudioSpecifications(context);
        // The device's preferred output sample rate and frames per buffer are read before native
        // setup so the native audio path can use them; the helper is released right after.
        native_setup(new WeakReference<NMPMediaPlayer>(this),
                audioPrecies.sampleRate(), audioPrecies.framesPerBuffer());
        audioPrecies.release();
        System.gc();
        mSubtitleController = new SubtitleController(mMediaPlayerBridge);

        // These setters are static, so the statistics classes read from whichever player
        // registered last; release clears them with null for every player.
        NetworkStatistics.setINetworkInnerListener(mNetworkInnerListener);
        PlaybackStatistics.setPlaybackInnerListener(mPlaybackInnerListener);
        RenderingStatistics.setRenderingInnerListener(mRenderingInnerListener);

        NMPLog.d(TAG, "Leave");
    }

    /**
     * Sets the SurfaceHolder to use for displaying the video portion of the media.
     * This call is optional. Not calling it when playing back a video will result in only the audio track being played.
     * A null surface holder will effectively remove a surface holder that has been previously set.
     *
     * Parameters :
     * sh the SurfaceHolder to use for video display
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        // A holder without a surface is handled the same way as a null holder: the native video
        // surface is reset.
        NMPLog.d(TAG, "Enter with SurfaceHolder " + sh);
        mSurfaceHolder = sh;
        Surface surface;
        if (sh != null) {
            surface = sh.getSurface();
        }
        else {
            surface = null;
        }

        if (surface != null) {
            _setVideoSurface(surface);
            // This applies keep-screen-on to the new holder at once, using the current flags.
            updateSurfaceScreenOn();
        }
        else{
            resetVideoSurface();
        }
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Sets the {@link Surface} to be used as the sink for the video portion of
     * the media. This is similar to {@link #setDisplay(SurfaceHolder)}, but
     * does not support {@link #setScreenOnWhilePlaying(boolean)}.  Setting a
     * Surface will un-set any Surface || SurfaceHolder that was previously set.
     * A null surface will effectively remove any Surface || SurfaceHolder that
     * was previously set.
     *
     * @param surface
     *            The {@link Surface} to be used for the video portion of the
     *            media.
     */
    @Override
    public void setSurface(Surface surface) {
        NMPLog.d(TAG, "Enter with surface " + surface);

        // Dropping the holder means setScreenOnWhilePlaying has no effect for a plain Surface.
        mSurfaceHolder = null;

        if (surface != null) {
            _setVideoSurface(surface);
            updateSurfaceScreenOn();
        }
        else {
            resetVideoSurface();
        }
        NMPLog.d(TAG, "Leave");
    }

    @Override
    public void setVideoScalingMode(int mode) {
        // isVideoScalingModeSupported returns false for every mode, so this call only logs and the
        // mode is never applied.
        if (!isVideoScalingModeSupported(mode)) {
            NMPLog.e(TAG, "Scaling mode " + mode + " is not supported");
        }
    }

    private boolean isVideoScalingModeSupported(int mode) {
        return false;
    }

    /**
     * Create an NMPMediaPlayer for the given URI and prepare it.
     * @param context the Context to use
     * @param uri the URI of the audio data.
     * @return a new NMPMediaPlayer object, or null if creation failed
     */
    public static NMPMediaPlayer create(Context context, Uri uri) {
        return create(context, uri, null);
    }

    /**
     * Create an NMPMediaPlayer for the given URI and SurfaceHolder and prepare it.
     * @param context the Context to use
     * @param uri the URI of the audio data.
     * @param holder the SurfaceHolder to be used for video playback.
     * @return a new NMPMediaPlayer object, or null if creation failed
     */
    public static NMPMediaPlayer create(Context context, Uri uri, SurfaceHolder holder) {
        // This creates the player, sets the optional display and the source, then calls prepare
        // synchronously. Any of the four caught exceptions leads to release and a null return.
        NMPLog.d(TAG, "Enter");
        NMPMediaPlayer player = null;
        try {
            player = new NMPMediaPlayer(context);
            if (holder != null) {
                player.setDisplay(holder);
            }
            player.setDataSource(context, uri);
            player.prepare();
            NMPLog.d(TAG, "Leave");
            return player;
        }
        catch (IllegalArgumentException ex) {
            NMPLog.e(TAG, "IllegalArgumentException: " + ex.getMessage());
        }
        catch (SecurityException ex) {
            NMPLog.e(TAG, "SecurityException: " + ex.getMessage());
        }
        catch (IllegalStateException ex) {
            NMPLog.e(TAG, "IllegalStateException: " + ex.getMessage());
        }
        catch (IOException ex) {
            NMPLog.e(TAG, "IOException: " + ex.getMessage());
        }
        player.release();
        NMPLog.e(TAG, "Leave with null");
        return null;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException {
        setDataSource(context, uri, null);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException {
        NMPLog.d(TAG, "Enter with uri: " + uri);
        // The Uri is passed on as its string form, so the Context is not used to resolve it.
        this.setDataSource(uri.toString(), headers);
        NMPLog.d(TAG, "Leave");
    }

    @Override
    public void setDataSource(String path) throws IllegalArgumentException{
         this.setDataSource(path, null, null);
    }

    @Override
    public void setDataSource(String path, Map<String, String> headers) throws IllegalArgumentException{
        // Headers are flattened into two parallel arrays in map iteration order, with key[i]
        // paired to val[i]. A null map passes null arrays to native code.
        String[] key = null;
        String[] val = null;

        if (headers != null) {
            key = new String[headers.size()];
            val = new String[headers.size()];

            int i = 0;
            for (Map.Entry<String, String> entry: headers.entrySet()) {
                key[i] = entry.getKey();
                val[i] = entry.getValue();
                i++;
            }
        }
        setDataSource(path, key, val);
    }

    @Override
    public void setDataSource(FileDescriptor fd) {
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) {
    }

    private void setDataSource(String path, String[] keys, String[] values)
        throws IllegalArgumentException
    {
        NMPLog.i(TAG, "path:" + path);
        // A null path throws at once; an empty path is reported through the error listener
        // instead, and returns without reaching native code.
        if (path == null) {
            throw new IllegalArgumentException();
        }

        if (path.length() == 0) {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
            }
            return;
        }

        // HTTP error state is cleared before each new source so errors from the previous source
        // are not carried over.
        NetworkStatistics.resetHttpError();

        // The offline id is cleared first, so a non-matching path always gets the online seek
        // range.
        mOfflineUuid = "";
        if ( path.startsWith("file://") && (path.endsWith("m3u8") || path.endsWith("m3u"))){
            int paramsPos = path.lastIndexOf("/");
            int uuidLength = 36;
            // leave room for the "file://" prefix and the uuid
            if ( paramsPos > 42){
                mOfflineUuid =  path.substring(paramsPos-uuidLength,paramsPos);
                NMPLog.i(TAG, "Offline uuid: " + mOfflineUuid);
            }
        }
        _setDataSource(path, keys, values);
    }

    @Override
    public void start() {
        NMPLog.d(TAG, "Enter");
        // The wake state is taken before native start, and the subtitle clock starts after it so
        // its first position read comes from a running player.
        stayAwake(true);
        _start();
        mSubtitleController.start();
        NMPLog.d(TAG, "Leave");
    }

    @Override
    public void stop() {
        NMPLog.d(TAG, "Enter");

        // Clearing the size makes getVideoWidth and getVideoHeight report 0 until native code
        // sends a new size.
        mVideoWidth = 0;
        mVideoHeight = 0;
        stayAwake(false);
        _stop();
        mSubtitleController.reset();
        NMPLog.d(TAG, "Leave");
    }

    @Override
    public void pause() {
        NMPLog.d(TAG, "Enter");

        stayAwake(false);
        _pause();
        mSubtitleController.pause();
        NMPLog.d(TAG, "Leave");
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        // If the old lock was held, it is released and the new lock is acquired, so changing the
        // mode keeps the device awake without a gap.
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE is always added to the caller's mode, and the tag is this class name.
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE,
                NMPMediaPlayer.class.getName());
        // With reference counting off, one release undoes any number of acquires, which matches
        // stayAwake calling acquire or release only when the held state changes.
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mScreenOnWhilePlaying != screenOn) {
            // Only a warning is logged here: the flag is still stored and takes effect once
            // setDisplay supplies a holder.
            if (screenOn && mSurfaceHolder == null) {
                NMPLog.w(TAG,
                        "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
            }
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    /**
     * The wake lock is optional (set by setWakeMode). The stored flag still drives keep-screen-on
     * even when no lock exists.
     */
    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
            else if ((!awake) && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            NMPLog.i(TAG, "mScreenOnWhilePlaying: " + mScreenOnWhilePlaying + " , mStayAwake " + mStayAwake);
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public void seekTo(int msec) {
        // Each seek is clamped into the current seekable window. With the window [5000, 60000], a
        // request for 70000 becomes 60000 and 1000 becomes 5000. For an offline id with no stored
        // window, the range is [0, 0], so every seek goes to 0.
        long[] seekableRange = getSeekableRangeInfo();

        int seekableMsec = msec;
        if (msec < seekableRange[0]) {
            seekableMsec = (int)seekableRange[0];
        }
        else if (msec > seekableRange[1]) {
            seekableMsec = (int)seekableRange[1];
        }

        _seekTo(seekableMsec);
        // The subtitle controller is given the clamped position so its cues line up with where
        // native playback actually goes.
        mSubtitleController.seekTo(seekableMsec);
    }

    @Override
    public void release() {
        NMPLog.d(TAG, "Enter");

        // Wake state and screen-on are dropped, and listeners, tracks and static statistics hooks
        // are cleared, before the native release. Messages still queued reach only null listeners,
        // and the handler checks them before calling.
        stayAwake(false);
        updateSurfaceScreenOn();
        mOnPreparedListener = null;
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnVideoSizeChangedListener = null;
        mSubtitleController = null;
        mTracks = null;
        NetworkStatistics.setINetworkInnerListener(null);
        PlaybackStatistics.setPlaybackInnerListener(null);
        RenderingStatistics.setRenderingInnerListener(null);
        StatisticHelper.dataClear();

        // The framework player is released first, then the native engine.
        super.release();
        _release();
        NMPLog.d(TAG, "Leave");
    }

    @Override
    public void reset() {
        NMPLog.d(TAG, "Enter");
        stayAwake(false);
        // The native engine is reset first, then subtitle state and tracks. Pending handler
        // messages are removed last, so events queued for the old source never reach the
        // listeners.
        _reset();
        mSubtitleController.reset();
        mTracks = new NMPTrackInfo[0];
        StatisticHelper.dataClear();
        // make sure none of the listeners get called anymore

        if (mEventHandler != null) {
            mEventHandler.removeCallbacksAndMessages(null);
        }
        NMPLog.d(TAG, "Leave");
    }

    @Override
    public void setAudioStreamType(int streamtype) {

    }

    @Override
    public void setLooping(boolean looping) {

    }

    @Override
    public boolean isLooping() {
        return false;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {

      AudioManager mAudioManager =(AudioManager)mContext.getSystemService(mContext.AUDIO_SERVICE);
      // Left and right are averaged, scaled to the maximum of STREAM_MUSIC and truncated to a whole
      // stream volume index, then clamped into [0, maximum of STREAM_MUSIC]. Example: 1.0 and 1.0
      // give the maximum, while 0.5 and 0.5 give half of it.
      // This changes the device-wide music stream volume, and flags 0 show no volume UI.
      int maxStreamVolume =  mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      // Worked example: left 0.5 and right 0.3 with a maximum of 15 give (0.8 / 2) * 15 = 6.0,
      // which truncates to index 6.
      int currentStreamVolume =(int)( (leftVolume + rightVolume) / 2 * maxStreamVolume);

      if (currentStreamVolume > maxStreamVolume) {
          currentStreamVolume = maxStreamVolume;
      }
      if (currentStreamVolume < 0){
          currentStreamVolume = 0;
      }
      mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentStreamVolume, 0);
    }

    @Override
    public void setAudioSessionId(int sessionId) {

    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void attachAuxEffect(int effectId) {

    }

    @Override
    public void setAuxEffectSendLevel(float level) {

    }

    @Override
    public void setNextMediaPlayer(MediaPlayer next) {

    }

    /*
     * Keeps tracks of type 3 only when their encode type is 3, 4 or 5;
     * tracks of any other type are kept as they are.
     */
    private ArrayList<NMPTrackInfo> removeUnsupportedTracks(NMPTrackInfo[] inTracks) {
        ArrayList<NMPTrackInfo> outTracks = new ArrayList<NMPTrackInfo>();
        for (int i = 0; i < inTracks.length; i++) {
            if (inTracks[i].getTrackType() == 3) {
                switch (inTracks[i].getEncodeType()) {
                    case 3:
                    case 4:
                    case 5:
                        outTracks.add(inTracks[i]);
                        break;
                    default:
                        break;
                }
            }
            else {
                outTracks.add(inTracks[i]);
            }
        }
        return outTracks;
    }

    /**
     * The result lists native tracks (after removeUnsupportedTracks) first, then external subtitle
     * tracks from the controller. Its indices are the ones selectTrack and deselectTrack expect,
     * and the array is rebuilt on every call.
     */
    public NMPTrackInfo[] getNMPTrackInfo() {
        NMPLog.d(TAG, "Enter");
        ArrayList<NMPTrackInfo> tmpTrackInfo = mSubtitleController.getTracks();
        ArrayList<NMPTrackInfo> inTracks = removeUnsupportedTracks(mTracks);

        if (tmpTrackInfo.size() > 0) {
            NMPLog.i(TAG, "add external tracks");
            inTracks.addAll(tmpTrackInfo);
        }

        NMPTrackInfo[] trackInfo = null;
        if (inTracks != null) {
            trackInfo = inTracks.toArray(new NMPTrackInfo[inTracks.size()]);
        }
        NMPLog.d(TAG, "Leave with track infos: " + trackInfo);
        return trackInfo;
    }

    @Override
    public void selectTrack(int index) {
        NMPLog.d(TAG, "Enter with ( " + index + " )");
        // The bound is checked against a freshly built list, so an index that was valid before
        // tracks changed can be rejected here.
        if (index >= 0 && index < getNMPTrackInfo().length) {
            selectOrDeselectTrack(index, true);
            NMPLog.d(TAG, "Leave");
        }
        else {
            NMPLog.e(TAG, "Leave with invalid track index");
        }
    }

    @Override
    public void deselectTrack(int index) {
        NMPLog.d(TAG, "Enter with ( " + index + " )");
        if (index >= 0 && index < getNMPTrackInfo().length) {
            selectOrDeselectTrack(index, false);
            NMPLog.d(TAG, "Leave");
        }
        else {
            NMPLog.e(TAG, "Leave with invalid track index");
        }
    }


    @Override
    public void addTimedTextSource(String path, String mimeType) {

    }

    @Override
    public void addTimedTextSource(Context context, Uri uri, String mimeType) {

    }

    @Override
    public void addTimedTextSource(FileDescriptor fd, String mimeType) {

    }

    @Override
    public void addTimedTextSource(FileDescriptor fd, long offset, long length, String mimeType) {

    }

    /**
     * Message what codes posted from native code through postEventFromNative and dispatched in
     * EventHandler.handleMessage.
     */
    private static final int MEDIA_NOP = 0; // interface test message
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_BUFFERING_UPDATE = 3;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_SET_VIDEO_SIZE = 5;
    private static final int MEDIA_STARTED = 6;
    private static final int MEDIA_PAUSED = 7;
    private static final int MEDIA_STOPPED = 8;
    private static final int MEDIA_SKIPPED = 9;
    /**
     * This is an arg1 sub-code inside MEDIA_TIMED_TEXT or MEDIA_SUBTITLE_DATA messages, so it does
     * not clash with MEDIA_PLAYBACK_COMPLETE, which is a what code.
     */
    private static final int MEDIA_METADATA_ID3_TAG = 2;
    private static final int MEDIA_STATISTIC = 199;
    /**
     * These sub-codes do two jobs: values 10 to 12, 20 and 34 arrive as msg.arg1 of
     * MEDIA_STATISTIC events, and the GET ids are passed to getStatisticNumber and
     * getStatisticString by the inner statistics listeners.
     */
    private static final int MEDIA_STATISTIC_AVAILABLE_BITRATES_CHANGE = 10;
    private static final int MEDIA_STATISTIC_SELECTED_BITRATE_CHANGE = 11;
    private static final int MEDIA_STATISTIC_URL_CHANGE = 12;
    private static final int MEDIA_STATISTIC_ERROR_CHANGED = 34;
    private static final int MEDIA_STATISTIC_GET_URL = 13;
    private static final int MEDIA_STATISTIC_GET_FINAL_URL = 14;
    private static final int MEDIA_STATISTIC_GET_FINAL_IP = 15;
    private static final int MEDIA_STATISTIC_GET_BYTES_DOWNLOADED = 16;
    private static final int MEDIA_STATISTIC_GET_DOWNLOAD_BITRATE = 17;
    private static final int MEDIA_STATISTIC_GET_DOWNLOAD_BITRATE_AVG = 18;
    private static final int MEDIA_STATISTIC_GET_BUFFERED_DURATION = 21;
    private static final int MEDIA_STATISTIC_STREAM_BITRATE_CHANGE = 20;
    private static final int MEDIA_STATISTIC_GET_FRAMES_PER_SECOND = 30;
    private static final int MEDIA_STATISTIC_GET_FRAMES_PER_SECOND_NOMINAL = 31;
    private static final int MEDIA_STATISTIC_GET_FRAME_DROPS = 32;
    private static final int MEDIA_STATISTIC_GET_FRAME_DROPS_PER_SECOND = 33;

    private static final int MEDIA_INFO = 200;
    private static final int MEDIA_ERROR = 100;
    /**
     * MEDIA_METADATA_TIMED_TEXT is an arg1 sub-code, while MEDIA_TIMED_TEXT and
     * MEDIA_SUBTITLE_DATA are what codes handled by the same case.
     */
    private static final int MEDIA_METADATA_TIMED_TEXT = 1;
    private static final int MEDIA_TIMED_TEXT = 99;
    private static final int MEDIA_SUBTITLE_DATA = 201;

    @Override
    protected void finalize() {
        // The native side is finalized before the superclass finalizer runs.
        native_finalize();
        super.finalize();
    }

    private class EventHandler extends Handler {
        /**
         * This holds a strong reference to the player, which is passed as the first argument to
         * every listener callback.
         */
        private NMPMediaPlayer mMediaPlayer = null;

        public EventHandler(NMPMediaPlayer mp, Looper looper) {
            super(looper);
            mMediaPlayer = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            NMPLog.d(TAG, "Enter with msg.what: " + msg.what);
            switch(msg.what) {
                // These state notifications only end the switch; no listener is called and no
                // field changes.
                case MEDIA_NOP: // 0 for interface testing
                case MEDIA_STARTED:
                case MEDIA_PAUSED:
                case MEDIA_STOPPED:
                case MEDIA_SKIPPED:
                {
                    break;
                }

                case MEDIA_PREPARED:
                {
                    // The track list is requested before onPrepared runs, so getNMPTrackInfo
                    // called from the listener already sees the prepared source's tracks.
                    _getTrackInfo();

                    if (mOnPreparedListener != null ) {
                        mOnPreparedListener.onPrepared(mMediaPlayer);
                    }
                    return;
                }

                case MEDIA_PLAYBACK_COMPLETE:
                {
                    // The wake lock and screen-on flag are dropped before the completion listener
                    // runs, so a restart from the listener keeps them.
                    stayAwake(false);
                    // The controller is null after release, so a completion event still queued
                    // then skips the subtitle reset.
                    if (mSubtitleController != null) {
                        mSubtitleController.reset();
                    }
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(mMediaPlayer);
                    }
                    return;
                }

                case MEDIA_STATISTIC: {
                    NMPLog.i(TAG, "Satistics (" + msg.arg1 + ")");
                    // For bitrate and URL events, arg2 or obj carries the new value; each is
                    // forwarded to the static statistics classes, and other sub-codes are ignored.
                    switch (msg.arg1) {
                        case MEDIA_STATISTIC_AVAILABLE_BITRATES_CHANGE: {
                            // The available bitrate list arrives as an int array in msg.obj.
                            int[] bitrates =(int[]) msg.obj;
                            NMPLog.d(TAG, "bitrates number: " + bitrates.length);
                            for (int rate : bitrates) {
                                NMPLog.w(TAG, "bitrate: " + rate);
                            }

                            NetworkStatistics.availableBitratesChanged(bitrates);
                            break;
                         }
                        case MEDIA_STATISTIC_SELECTED_BITRATE_CHANGE: {
                            NMPLog.d(TAG, "bitrate " + msg.arg2);
                            NetworkStatistics.selectedBitrateChanged(msg.arg2);
                            break;
                        }
                        case MEDIA_STATISTIC_STREAM_BITRATE_CHANGE: {
                            PlaybackStatistics.streamBitrateChanged(msg.arg2);
                            break;
                        }
                        case MEDIA_STATISTIC_URL_CHANGE: {
                            NMPLog.d(TAG, msg.obj.toString());
                            NetworkStatistics.urlChanged(msg.obj.toString());
                            break;
                        }
                        case MEDIA_STATISTIC_ERROR_CHANGED: {
                            NMPLog.d(TAG, "MEDIA_STATISTIC_ERROR_CHANGED ");
                            NetworkStatistics.errorChanged();
                            break;
                        }
                        default:
                            break;
                    }//end switch msg.arg1
                    break;
                }//end statistics
                case MEDIA_INFO: {
                    NMPLog.i(TAG, "Info (" + msg.arg1 + "," + msg.arg2 + ")");
                    switch (msg.arg1) {
                        case MEDIA_INFO_METADATA_UPDATE:
                        {
                            // A track change refreshes the native track list before onInfo runs.
                            // The case then falls through to default and breaks, so the listener
                            // below is reached for every info code.
                            if (msg.arg2 == MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED)
                            {
                                _getTrackInfo();
                            }
                        }
                        default:
                            break;
                    }

                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(mMediaPlayer, msg.arg1, msg.arg2);
                    }
                    // No real default action so far.
                    break;
                }
                case MEDIA_BUFFERING_UPDATE:
                {
                    if (mOnBufferingUpdateListener != null) {
                        mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, msg.arg1);
                    }
                    break;
                }

                case MEDIA_SEEK_COMPLETE:
                {
                    if (mOnSeekCompleteListener != null) {
                        mOnSeekCompleteListener.onSeekComplete(mMediaPlayer);

                        // Subtitle playback resumes after a seek only if the player is playing at
                        // that moment; a paused player stays paused.
                        if (true == NMPMediaPlayer.this.isPlaying()) {
                            mSubtitleController.start();
                        }
                    }
                    break;
                }

                case MEDIA_SET_VIDEO_SIZE: {
                    // The last reported size is stored before the listener runs, so getVideoWidth
                    // and getVideoHeight inside the listener already return the new values.
                    mVideoWidth = msg.arg1;
                    mVideoHeight = msg.arg2;
                    if (mOnVideoSizeChangedListener != null) {
                        mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, msg.arg1, msg.arg2);
                    }
                    break;
                }

                case MEDIA_TIMED_TEXT:
                case MEDIA_SUBTITLE_DATA:
                {
                    switch (msg.arg1) {
                        case MEDIA_METADATA_ID3_TAG:
                        {
                            // For ID3 data, msg.obj carries the raw tag bytes and arg2 the
                            // presentation timestamp, which is widened to long.
                            byte[] metadata = (byte[]) msg.obj;
                            long pts = msg.arg2;
                            NMPLog.i(TAG, "MEDIA_METADATA_ID3_TAG size " + metadata.length);
                            NMPTimedMetaData timedMetaData = new NMPTimedMetaData(metadata, pts);
                            if (mOnTimedMetadataAvailableListener != null) {
                                mOnTimedMetadataAvailableListener.onTimedMetaDataAvailable(mMediaPlayer, timedMetaData);
                            }
                        }
                        break;

                        case MEDIA_METADATA_TIMED_TEXT:
                        {
                            // Timed text reaches this point both from native code and from the
                            // subtitle bridge, which posts under MEDIA_SUBTITLE_DATA with this
                            // sub-code.
                            if (mOnTimedTextListener != null) {
                                mOnTimedTextListener.onTimedText(mMediaPlayer, (NMPTimedText) msg.obj);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }

                case MEDIA_ERROR: {
                    NMPLog.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                    boolean error_was_handled = false;
                    if (mOnErrorListener != null) {
                        error_was_handled = mOnErrorListener.onError(mMediaPlayer,
                                msg.arg1, msg.arg2);
                    }
                    // If there is no error listener, or it returns false, completion is reported
                    // as well; in both cases the wake state is then dropped.
                    if (mOnCompletionListener != null && ! error_was_handled) {
                        mOnCompletionListener.onCompletion(mMediaPlayer);
                    }
                    stayAwake(false);
                    break;
                }

                default:
                    NMPLog.e(TAG, "Unknown message type " + msg.what);
            }
            NMPLog.d(TAG, "Leave");
        }
    }

    /**
     * Forwards new surface dimensions to the native renderer; the app calls it when its surface
     * changes size.
     */
    public void surfaceChanged(int width, int height) {
        _surfaceChanged(width, height);
    }

    public long[] getSeekableRangeInfo()
    {
        long[] seekableRange = {0, 0};

        // An offline source takes its window from shared preferences, keyed by the offline id,
        // where it is stored in seconds. A stored 120 gives [0, 120000] and a missing key gives
        // [0, 0]. Online sources ask native code instead.
        if (!mOfflineUuid.isEmpty()){
            SharedPreferences prefs = mContext.getSharedPreferences("DownloadManagerImp", mContext.MODE_MULTI_PROCESS | mContext.MODE_PRIVATE);
            // note : timeWindow is stored in second
            int seekableMsec = prefs.getInt(mOfflineUuid, 0 ) * 1000;
            seekableRange[0] = 0;
            seekableRange[1] = seekableMsec;
            NMPLog.i(TAG,"offline seekable range "+ seekableRange[1]);

        } else {
            _getSeekableRangeInfo(seekableRange);
            NMPLog.i(TAG,"online seekable range: " + seekableRange[0] + " - " + seekableRange[1]);
        }

        return seekableRange;
    }

    /**
     * @brief NMP extension: set maximum bandwidth allowed
     * @param bandWidth Maximum bandwidth allowed
     * @return Nothing
     */
    public void setMaxBandwidth(int bandWidth) {
        NMPLog.d(TAG, "Enter with bandWidth " + bandWidth);
        _setMaxBandwidth(bandWidth);
        NMPLog.d(TAG, "Leave");
    }

    /**
     * @brief NMP extension: set track down
     * @param enable whether enable track down
     * @return Nothing
     */
    public void setTrackDown(boolean enable) {
        NMPLog.d(TAG, "Enter with enable : " + enable);
        _setTrackDown(enable);
        NMPLog.d(TAG, "Leave");
    }

    /**
     * @brief NMP extension: set track down threshold
     * @param ratio downloaded ratio to current segment duration
     * @return Nothing
     */
    public void setTrackDownThreshold(float ratio) {
        NMPLog.d(TAG, "Enter with ratio : " + ratio);
        _setTrackDownThreshold(ratio);
        NMPLog.d(TAG, "Leave");
    }

    /**
     * @brief NMP extension: add external subtitle
     * @param url subtitle location
     * @param mimeType subtitle type
     * @param language subtitle language
     * @return true-success, false-failed
     */
    public boolean addSubtitleSource(String url, String mimeType, String language) {
        NMPLog.d(TAG, "Enter with xLanguage: " + language + " , mimeType:" + mimeType);
        boolean status = false;

        // Currently only support SRT
        if (mimeType == null || !mimeType.equalsIgnoreCase("application/x-subrip")) {
            NMPLog.e(TAG, "Leave with invalid mimeType");
            return false;
        }

        // The download runs asynchronously. The value returned only reports whether it started;
        // parsing happens later in mOnDownLoadCompleteListener, which receives the language back
        // as its obj argument.
        status = Downloader.start(url, mOnDownLoadCompleteListener, language);
        NMPLog.d(TAG, "Leave with " + status);
        return status;
    }

    /**
     * @brief NMP extension: add external subtitle
     * @param data subtitle data
     * @param mimeType subtitle type
     * @param language subtitle language
     * @return true-success, false-failed
     */
    public boolean addSubtitleSource(byte[] data, String mimeType, String language) {
        NMPLog.d(TAG, "Enter with xLanguage: " + language + " , mimeType:" + mimeType);
        boolean status = false;

        // Currently only support SRT
        if (mimeType == null || !mimeType.equalsIgnoreCase("application/x-subrip")) {
            NMPLog.e(TAG, "Leave with invalid mimeType");
            return false;
        }

        // Unlike the URL variant, the bytes are parsed here right away, so the result reflects
        // whether captions were actually added.
        status = handleSRTContent(language, data);
        NMPLog.e(TAG, "Leave with " + status);
        return status;
    }

    /**
     * @brief NMP extension: get the program date time of the playhead
     * @return Date of playhead, or null if none is known
     */
    public Date getCurrentDate() {
        Date playDate = null;
        String timeDate = _getProgramDateTime();
        // The string "0" from native code is treated as no known date, so the method returns null,
        // as it does for a null string or one that cannot be parsed.
        if (timeDate != null && !timeDate.equals("0")){
            // "yyyy-MM-dd'T'HH:mm:ss.SSSZ" such as 2000-01-01T00:00:00.000+0000
            // "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" such as 2000-01-01T00:00:00.000Z
            playDate = generateDatebyFormat(timeDate);
        }
        return playDate;
    }

    /**
     * The pattern is chosen from whether the string contains a literal 'Z' and a
     * fractional-seconds dot. For example, "2000-01-01T00:00:00.000+0000" has no 'Z' and has a
     * dot, so "yyyy-MM-dd'T'HH:mm:ss.SSSZ" is used. A parse failure returns null.
     */
    protected Date generateDatebyFormat(String timeStr) {

        Date date = null;
        String ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        // time string sample : 2000-01-01T00:00:00.000+0000
        int zIndex = timeStr.indexOf("Z");
        // check whether the time zone is given as a literal 'Z'
        if ( zIndex == -1 ) {
            // no 'Z': the time zone is a numeric offset
            int indexStart = timeStr.indexOf(".");
            if ( indexStart == -1 ){
                ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
            } else {
                ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
            }
        } else {
            // 'Z' present: the time is in UTC
            int indexStart = timeStr.indexOf(".");
            if ( indexStart == -1 ){
                ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            } else {
                ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
            }
        }

        // With the quoted 'Z' patterns the text carries no zone, so UTC applies. With the Z
        // patterns, the numeric offset in the text decides the instant.
        SimpleDateFormat iso8601 = new SimpleDateFormat(ISO8601_DATE_FORMAT);
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            date = iso8601.parse(timeStr);
        } catch (ParseException e) {
        }
        return date;
    }

    private boolean handleSRTContent(String language, byte[] data) {
        NMPLog.d(TAG, "Enter with language: " + language);
        boolean status = true;
        NMPTimedText[] timedTexts = SRTParser.parseCaptions(data);

        // The result is false, with nothing added, when parsing gives no captions or the player
        // has been released.
        if (timedTexts == null || timedTexts.length <= 0 || mSubtitleController == null) {
            status = false;
        }
        else {
            mSubtitleController.addTimedTexts(language, timedTexts);
            // Support changing Track array dynamically
            if (mEventHandler != null) {
                // Posting a tracks-changed info event makes the handler refresh the native list
                // and notify onInfo, so the app can re-read getNMPTrackInfo with the new external
                // track.
                Message msg = mEventHandler.obtainMessage(MEDIA_INFO, MEDIA_INFO_METADATA_UPDATE, MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED, null);
                mEventHandler.sendMessage(msg);
            }
        }
        NMPLog.d(TAG, "Leave with " + status);
        return status;
    }


    private void selectOrDeselectTrack(int index, boolean select) {
        // Example: if mTracks holds video, an unsupported type-3 track and audio, the visible list
        // drops the middle one. Visible index 1 is then the audio track, and getInternalTrackIndex
        // maps it to native index 2.
        NMPTrackInfo trackInfo = getNMPTrackInfo()[index];
        int trackIndex = getInternalTrackIndex(trackInfo);
        if (trackIndex == -1) {
            // Only external tracks reach this branch. An info event is posted only when the
            // controller reports that the selection really changed.
            boolean isChanged = mSubtitleController.selectOrDeselectTrack(trackInfo, select);
            if (isChanged && mEventHandler != null) {
                Message msg = mEventHandler.obtainMessage(MEDIA_INFO, MEDIA_INFO_METADATA_UPDATE, MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED, null);
                mEventHandler.sendMessage(msg);
            }
        }
        else {
            _selectOrDeselectTrack(trackIndex, select);
        }
    }

    private int getInternalTrackIndex(NMPTrackInfo trackInfo) {
        for (int j = 0; j < mTracks.length; j++) {
            // The match is by identity, not equality, so only objects taken from mTracks map to a
            // native index; external tracks return -1.
            if (trackInfo == mTracks[j]) {
                return j;
            }
        }
        return -1;
    }

    /*
     * The player's events are dispatched by its own event handler to these fields, so each listener
     * is kept here rather than in MediaPlayer.
     */
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * Register a callback to be invoked when timed text is available.
     *
     * @param listener the callback that will be run
     */
    public void setOnTimedTextListener(NMPMediaPlayer.OnTimedTextListener listener) {
        mOnTimedTextListener = listener;
    }

    public void setOnTimedMetaDataAvailableListener(NMPMediaPlayer.OnNMPTimedMetadataAvailableListener listener) {
        mOnTimedMetadataAvailableListener = listener;
    }

    // Called from native code with the current track list.
    private void copyTrackInfo(NMPTrackInfo[] input) {
        mTracks = input;
    }

    /**
     * This gives the subtitle controller the playhead and a way to post cues. Cues are posted as
     * MEDIA_SUBTITLE_DATA with sub-code MEDIA_METADATA_TIMED_TEXT, so onTimedText runs on the
     * handler's looper.
     */
    private SubtitleController.MediaPlayerBridge mMediaPlayerBridge = new SubtitleController.MediaPlayerBridge() {
        @Override
        public int getCurrentPosition() {
            return NMPMediaPlayer.this.getCurrentPosition();
        }

        @Override
        public void postTimedText(NMPTimedText text) {
            if (mEventHandler != null) {
                Message msg = mEventHandler.obtainMessage(
                        MEDIA_SUBTITLE_DATA,
                        MEDIA_METADATA_TIMED_TEXT,
                        0,
                        text);
                NMPMediaPlayer.this.mEventHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Network statistics are pulled on demand: each getter queries the native engine with one of
     * the MEDIA_STATISTIC_GET ids.
     */
    private INetworkInnerListener mNetworkInnerListener = new INetworkInnerListener() {
        @Override
        public String getContentUrl() {
            return NMPMediaPlayer.this.getStatisticString(MEDIA_STATISTIC_GET_URL);
        }

        @Override
        public String getFinalUrl() {
            return NMPMediaPlayer.this.getStatisticString(MEDIA_STATISTIC_GET_FINAL_URL);
        }

        @Override
        public String getFinalIPAddress() {
            return NMPMediaPlayer.this.getStatisticString(MEDIA_STATISTIC_GET_FINAL_IP);
        }

        @Override
        public int getBytesDownloaded() {
            return NMPMediaPlayer.this.getStatisticNumber(MEDIA_STATISTIC_GET_BYTES_DOWNLOADED);
        }

        @Override
        public int getDownloadBitrate() {
            return NMPMediaPlayer.this.getStatisticNumber(MEDIA_STATISTIC_GET_DOWNLOAD_BITRATE);
        }
        @Override
        public int getDownloadBitrateAverage() {
            return NMPMediaPlayer.this.getStatisticNumber(MEDIA_STATISTIC_GET_DOWNLOAD_BITRATE_AVG);
        }
    };

    /**
     * Buffered duration is read from native code each time the playback statistics ask for it.
     */
    private IPlaybackInnerListener mPlaybackInnerListener = new IPlaybackInnerListener() {
        @Override
        public int getBufferedDuration() {
            return NMPMediaPlayer.this.getStatisticNumber(MEDIA_STATISTIC_GET_BUFFERED_DURATION);
        }
    };

    /**
     * Frame rate and frame drop figures come from native code per call, keyed by the
     * MEDIA_STATISTIC_GET frame ids.
     */
    private IRenderingInnerListener mRenderingInnerListener = new IRenderingInnerListener() {
        @Override
        public int getFrameDropsPerSecond() {
            return NMPMediaPlayer.this.getStatisticNumber(MEDIA_STATISTIC_GET_FRAME_DROPS_PER_SECOND);
        }

        @Override
        public int getFrameDrops() {
            return NMPMediaPlayer.this.getStatisticNumber(MEDIA_STATISTIC_GET_FRAME_DROPS);
        }

        @Override
        public int getFramesPerSecond() {
            return NMPMediaPlayer.this.getStatisticNumber(MEDIA_STATISTIC_GET_FRAMES_PER_SECOND);
        }

        @Override
        public int getFramesPerSecondNominal() {
            return NMPMediaPlayer.this.getStatisticNumber(MEDIA_STATISTIC_GET_FRAMES_PER_SECOND_NOMINAL);
        }
    };

    /*
     * Called from native code when an interesting event happens.  This method
     * just uses the EventHandler system to post the event back to the main app thread.
     * The weak reference is the cookie passed to native_setup(); if it has
     * been cleared, this instance is used instead.
     */
    private void postEventFromNative(Object mediaplayer_ref,
            int what, int arg1, int arg2, Object obj) {
        NMPMediaPlayer mp = this;
        NMPLog.d(TAG, "Enter with " + what);
        // A cleared reference logs the null and falls back to this instance, so an event is still
        // posted when the player's handler exists.
        NMPMediaPlayer refPlayer = (NMPMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (refPlayer == null) {
            NMPLog.e(TAG, "mp " + refPlayer);
        } else {
            mp = refPlayer;
        }

        if (mp.mEventHandler != null) {
            Message msg = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            mp.mEventHandler.sendMessage(msg);
        }
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Downloaded SRT bytes are parsed into the subtitle controller, with the language that
     * addSubtitleSource passed through as obj; the parse result is not reported back to the
     * caller.
     */
    private OnDownLoadCompleteListener mOnDownLoadCompleteListener = new OnDownLoadCompleteListener() {
        @Override
        public void onDownLoadComplete(int url, byte[] data, int size, String mimeType, Object obj) {
            handleSRTContent((String) obj, data);
        }
    };

  }//End of NMPMediaPlayer
