/*
 * Drives an NMP video view through a stream's life. attach builds the view in a container, and
 * open reports the play action and starts an AsyncTask that checks the session and stream on a
 * background thread. On the main thread that task sets the token URI and arms a 20-second prepare
 * timeout. onPrepared cancels the timeout and starts playback; if the timeout fires first, the
 * stream is reloaded into a fresh view while retries remain, else readStreamError goes to the
 * listener. SHARECAST seeks restart through PlaybackLoadTask and this package's retry tasks, and
 * all paths share videoView, nmpPlayer and currentStream.
 */
package com.welvelia.android.tv.root.data.source;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welvelia.android.tv.exoplayer.ContentSessionManager;
import com.welvelia.android.tv.model.ad.AdMetadata;
import com.welvelia.android.tv.model.ad.AdTiming;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.account.ShareCastReleaser;
import com.welvelia.android.tv.root.helpers.StringUtils;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerListener;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerListener.ListenerStep;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.root.view.VideoView;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.VodNcItemService;
import com.welvelia.android.util.executor.Executors2;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import dorsafen.nmp.sdk.NMPMediaPlayer;
import dorsafen.nmp.sdk.NMPSDK;
import dorsafen.nmp.sdk.NMPTrackInfo;
import dorsafen.nmp.sdk.NMPVideoView;

/**
 * Helper class to manage content lifecycle
 */
public class VideoPlayer implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        com.welvelia.android.tv.root.view.VideoPlayer {


    private static final Logger log = LoggerFactory.getLogger(VideoPlayer.class);

    /**
     * Reference to the main application.
     */
    protected SFRTvApplication tvApplication;

    /**
     * Reference to the current nmp video view
     */
    protected NMPVideoView videoView;

    /**
     * Media player listener
     * Allows to manage events between the current player and views
     */
    protected PlayerListener viewListener;

    /**
     * Current stream for playback
     */
    protected SFRStream currentStream;

    /**
     * Number of ms to offset the current time to build progression.
     */
    protected long seekOffsetMs = 0L;

    /**
     * Subtitle/audio track position/index to remember for reloading.
     */
    protected int audioTrackIndex = -1;
    /**
     * -1 means no track is remembered. getName returns null while subtitleTrackIndex is -1, and
     * setMimeType with an empty language deselects the remembered track and resets it to -1.
     */
    protected int subtitleTrackIndex = -1;

    /**
     * NMP player, initialized once playback is prepared.
     */
    protected NMPMediaPlayer nmpPlayer;

    /**
     * Container for playback view
     */
    protected ViewGroup container;

    /**
     * Default number of milliseconds before playback prepare times out.
     */
    private int prepareTimeoutMs = 20000;
    /**
     * Set when openUri arms a timeout task and cleared by cancelPrepareTimer, which onPrepared and
     * release call; it stays set after the task has fired. onError reads a non-null value as
     * prepare still pending.
     */
    protected Timer prepareTimer;

    /**
     * Default number of retries when loading NC stream tokens.
     */
    private int shareCastRetryCount = 1;
    /**
     * These counts go to startPlayback and seekWithRetry. SHARECAST content gets one more attempt
     * after a prepare timeout, other content none, so with 0 the first timeout reports
     * readStreamError.
     */
    private int defaultRetryCount = 0;

    /**
     * Handler to release ShareCast content.
     */
    private final ResultCallback2 recordingCache;

    // ========================================
    // Initialize
    // ========================================

    public VideoPlayer(SFRTvApplication tvApplication) {
        // The ShareCast releaser is fixed for the player's lifetime; clearCachedStream calls its
        // onResult(null) for SHARECAST streams.
        this.tvApplication = tvApplication;

        this.recordingCache = new ShareCastReleaser(tvApplication);
    }

    /**
     * Called by each startPlayback, so an offset from an earlier stream or seek is not added to
     * the new stream's positions.
     */
    private void resetSeekOffset() {
        this.seekOffsetMs = 0L;
    }

    // ========================================
    // Methods
    // ========================================

    @Override
    public void attach(final ViewGroup videoView, final PlayerListener listener) {
        // Attach video view to container
        this.container = videoView;
        // The container is stored before building the view so later retries can rebuild the view
        // in the same place. attach must run before open, since startPlayback throws while no view
        // exists.
        this.attachView(videoView);
        this.setListener(listener);
    }

    public void attachView(final ViewGroup container) {

        // If previous playback exists
        if (this.videoView != null) {
            // Releasing first stops any playing content and nulls videoView and nmpPlayer before
            // the new view replaces them.
            this.releasePlayer();
        }

        // Load the player SDK (its libraries and device profiles) before its first view
        NMPSDK.load(this.tvApplication);

        // Create video view
        this.videoView = new NMPVideoView(this.tvApplication);

        // The player manager's payload is detached from its parent only when it is a VideoView.
        Object previousView = tvApplication.getServiceProvider().getPlaybackService().getPayload();
        if (previousView instanceof VideoView) {
            ((VideoView) previousView).detachFromParent(container);
        }

        // detach video view from any previous parent
        ViewGroup parent = ((ViewGroup) videoView.getParent());
        // ViewGroup.addView throws if the child already has a parent, so any parent is removed
        // first.
        if (parent != null) {
            parent.removeView(videoView);
        }

        // add new video view
        if (container != null) {
            // Index -1 appends the view as the last child. With weight 1 the view fills the
            // container.
            container.addView(videoView, -1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

        videoView.setBackgroundColor(0xFF0000);
    }

    @Override
    public void setListener(final PlayerListener listener) {
        this.viewListener = listener;
    }

    @Override
    public void open(SFRStream stream, long initialSeek) {
        // Every open is reported as a USER_ACTION play event whose message joins content type,
        // protocol and DRM type with slashes, followed by the prmplayer suffix.
        tvApplication.getServiceProvider().getEventDispatcher()
                .trackEvent(Report.builder()
                    .setType(Report.ReportType.USER_ACTION)
                    .setKey(Report.ReportKey.USER_ACTION_PLAY_STREAM)
                    .setMessage(String.format("%s/%s/%s prmplayer", stream.getContentType(), stream.getProtocol(), stream.getDrmType()))
                    .build());

        // SHARECAST streams drop initialSeek and pass -1, so prepareStream adds no
        // INITIAL_SEEK_POSITION_MS extra, but they get shareCastRetryCount retries; other types
        // keep initialSeek with defaultRetryCount.
        switch(stream.getContentType()) {
            case SHARECAST_PVR:
            case SHARECAST_VOD:
                startPlayback(stream, -1, shareCastRetryCount);
                break;
            default:
                startPlayback(stream, initialSeek, defaultRetryCount);
        }
    }

    /**
     * Loads in two phases: prepareStream on the executor's background thread checks the session
     * and the stream, then onStreamPrepared on the main thread opens the token URI. The timeout
     * task armed there calls this method again with one fewer retry.
     */
    private void startPlayback(final SFRStream stream, final long seekPositionMs, final int retryCount) {
        // Thrown when attach has not run or release has cleared the view.
        if (this.videoView == null) {
            throw new Error("playStream(...) failed: player not initialized");
        }

        // Notify player start
        if (this.viewListener != null) {
            this.viewListener.onStart();
        }

        // Prepare for stream loading
        this.resetSeekOffset();
        // currentStream holds the requested stream until onStreamPrepared replaces it with the
        // prepared one; seek, onShow and clearCachedStream read it meanwhile. The playback service
        // then marks playback active with this player as payload, and release sets it back to
        // false.
        this.currentStream = stream;
        this.tvApplication.getServiceProvider().getPlaybackService().setStateWithPayload(true, this);

        // Create player task
        new AsyncTask<SFRStream, String, SFRStream>() {
            // Set by prepareStream on any failing step; onStreamPrepared checks it before anything
            // else and reports it.
            Exception error;

            /** Stream originally requested for playback. */
            SFRStream requestedStream;

            @Override
            protected SFRStream doInBackground(SFRStream... params) {
                return prepareStream(params);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                onProgress(values);
            }

            @Override
            protected void onPostExecute(SFRStream stream) {
                onStreamPrepared(stream);
            }

            protected SFRStream prepareStream(SFRStream... params) {
                // Get required stream metadata
                this.requestedStream = params[0];

                // Notify user, load step 1
                if (VideoPlayer.this.viewListener != null) {
                    VideoPlayer.this.viewListener.onStep(ListenerStep.STEP1);
                }

                // Ensure valid session
                SFRStream readyStream;
                try {
                    // A failed session start is ignored, so loading continues and any problem
                    // surfaces later at openContent. Only a failure while reading or casting the
                    // current item aborts the load here.
                    if (!((ContentSessionManager) tvApplication.getServiceProvider().getPlaybackService().getCurrentItem()).isSessionValid()) {
                        try {
                            ((ContentSessionManager) tvApplication.getServiceProvider().getPlaybackService().getCurrentItem()).start();
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                } catch (Exception e) {
                    error = e;
                    return null;
                }

                // Check DRM info
                try {
                    // Each branch requires a different extra. SHARECAST streams must come back
                    // from the VOD service with LICENSE_KEY, PRM_LIVE must already carry
                    // LICENSE_KEY, and every other type must carry PRM_SYNTAX. A missing extra
                    // throws, and the catch turns it into error and a null result.
                    switch (requestedStream.getContentType()) {

                        case SHARECAST_VOD:
                        case SHARECAST_PVR:
                            // Process saved seek position
                            if (seekPositionMs > 0) {
                                seekOffsetMs = seekPositionMs;
                                requestedStream.putExtra("INITIAL_SEEK_POSITION_MS",
                                    new Long(seekPositionMs).toString());
                            }

                            // Load token for NC stream
                            readyStream = tvApplication.getServiceProvider().getVodService().getVodStream(requestedStream);

                            if (readyStream == null || readyStream.getExtra("LICENSE_KEY") == null) {
                                throw new VodNcItemService.VodNcException(VodNcItemService.VodNcException.VodNcErrorCode.NO_VOD_NC_CONTENT);
                            }
                            break;

                        case PRM_LIVE:
                            readyStream = requestedStream;
                            if (readyStream == null || readyStream.getExtra("LICENSE_KEY") == null) {
                                throw new ServiceException(ServiceException.drmRightsExpired, "No License key");
                            }
                            break;

                        default:
                            readyStream = requestedStream;
                            if (readyStream == null || readyStream.getExtra("PRM_SYNTAX") == null) {
                                throw new VodNcItemService.VodNcException(VodNcItemService.VodNcException.VodNcErrorCode.NO_VOD_NC_CONTENT);
                            }
                            break;
                    }

                } catch (Exception e) {
                    error = e;
                    return null;
                }

                // Notify user of the next load step
                switch (requestedStream.getContentType()) {
                    case PRM_LIVE:
                        if (VideoPlayer.this.viewListener != null) {
                            VideoPlayer.this.viewListener.onStep(ListenerStep.STEP3);
                        }
                        break;
                    default:
                        if (VideoPlayer.this.viewListener != null) {
                            VideoPlayer.this.viewListener.onStep(ListenerStep.STEP2);
                        }
                        break;
                }

                // Create a new ticket
                try {
                    ((ContentSessionManager) tvApplication.getServiceProvider().getPlaybackService().getCurrentItem()).openContent(readyStream);
                } catch (Exception e) {
                    error = e;
                    return null;
                }

                return readyStream;
            }

            protected void onProgress(String... values) {}

            // Runs on the main thread with the prepareStream result, which is null whenever error
            // is set.
            protected void onStreamPrepared(final SFRStream token) {

                // Handle errors
                if (error != null) {
                    if (VideoPlayer.this.viewListener != null) {
                        // Errors are reported against the requested stream, not the prepared one.
                        VideoPlayer.this.viewListener.onError(this.requestedStream, error);
                    }
                    return;
                }

                // Skip if the task was cancelled
                if (isCancelled()) {
                    return;
                }

                try {
                    // Use prepared stream
                    VideoPlayer.this.currentStream = token;

                    // Load video, retrying when prepare times out
                    Uri videoUri = Uri.parse(VideoPlayer.this.currentStream.getToken());
                    // This task runs on the PrepareTimer thread 20 seconds after openUri unless
                    // onPrepared or release cancels it first. With retries left it starts an
                    // AsyncTask whose empty background step puts resetAndRestart on the main
                    // thread; with none it reports readStreamError for the original stream.
                    VideoPlayer.this.openUri(videoUri, this.requestedStream, new TimerTask() {
                        @Override
                        public void run() {
                            if (retryCount > 0) {
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        return noOpBackground(params);
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        resetAndRestart(aVoid);
                                    }

                                    // clearCachedStream runs while currentStream is the prepared
                                    // stream, so SHARECAST content is released before reloading.
                                    // attachView then releases the timed-out view and builds a new
                                    // one in the stored container before startPlayback needs it.
                                    protected void resetAndRestart(Void result) {
                                        // Clear cached stream
                                        clearCachedStream();

                                        // Restart playback (current stream)
                                        attachView(container);
                                        // Restarts with the same seek and one fewer retry, so from
                                        // shareCastRetryCount 1 a second timeout reports the error
                                        // instead of retrying.
                                        startPlayback(stream, seekPositionMs, retryCount - 1);
                                    }

                                    protected Void noOpBackground(Void... params) {
                                        return null;
                                    }
                                }.executeOnExecutor(Executors2.defaultExecutor);

                            } else if (VideoPlayer.this.viewListener != null) {
                                VideoPlayer.this.viewListener.onError(
                                        stream,
                                        new ServiceException(ServiceException.readStreamError));
                            }
                        }
                    });

                } catch (Exception e) {
                    // Covers URI parsing and openUri failures; if setVideoURI throws, no timeout
                    // has been armed yet.
                    if (VideoPlayer.this.viewListener != null) {
                        VideoPlayer.this.viewListener.onError(this.requestedStream, e);
                    }
                }
            }

        }.executeOnExecutor(Executors2.defaultExecutor, stream);
    }

    @Override
    public void play() {
        // Starts only when not already playing, and does nothing before attach or after release.
        if (this.videoView != null) {
            if (!this.videoView.isPlaying()) {
                this.videoView.start();
            }
        }
    }
    /**
     * Pauses the current view; nothing happens while no view exists.
     */
    @Override
    public void requiredPermissions() {
        if (this.videoView != null) {
            this.videoView.pause();
        }
    }

    /**
     * LOADING without a view; otherwise PLAY or PAUSE from isPlaying, so any view that is not
     * playing, even one still preparing, reads as PAUSE.
     */
    @Override
    public PlayerState onHide() {
        if (this.videoView == null) {
            return PlayerState.LOADING;
        } else {
            if (this.videoView.isPlaying()) {
                return PlayerState.PLAY;
            } else {
                return PlayerState.PAUSE;
            }
        }
    }

    @Override
    public void seek(long seekPositionMs) {
        // Requires an opened stream, since its type is read without a null check; the retry count
        // per type matches open's choice.
        switch(this.currentStream.getContentType()) {
            case SHARECAST_PVR:
            case SHARECAST_VOD:
                seekWithRetry(seekPositionMs, shareCastRetryCount);
                break;
            default:
                seekWithRetry(seekPositionMs, defaultRetryCount);
        }
    }

    @SuppressWarnings({"ConstantConditions"})
    void seekWithRetry(final long seekPositionMs, final int retryCount) {
        NMPVideoView nmpPlayer = this.videoView;

        try {
            if (nmpPlayer == null || currentStream == null) {
                // no op
            } else if (this.currentStream.getContentType() == SFRStream.ContentType.SHARECAST_VOD ||
                    this.currentStream.getContentType() == SFRStream.ContentType.SHARECAST_PVR) {

                // Restart playback by launching a new task
                if (this.videoView.isPlaying()) {
                    // For example, seeking to 600000 ms sets the offset to 600000, so a later
                    // player position of 1000 ms reads in onShow as 1020 + 600000.
                    this.seekOffsetMs = seekPositionMs;
                    this.videoView.stopPlayback();

                    // Asynchronously load new stream for NC seek.
                    PlaybackLoadTask prepareTask = new PlaybackLoadTask(this, retryCount);
                    prepareTask.executeOnExecutor(Executors2.defaultExecutor, seekPositionMs);
                }

            } else {
                // Allow standard NMP seek
                this.videoView.seekTo((int) seekPositionMs);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Registers this player for the view's callbacks before setting the URI, so onPrepared and
     * onError from the new source reach it, then arms the prepare timeout. Does nothing once the
     * view has been released.
     */
    void openUri(Uri uri, SFRStream stream, TimerTask onError) {
        if (this.videoView != null) {
            this.videoView.setOnInfoListener(this);
            this.videoView.setOnPreparedListener(this);
            this.videoView.setOnCompletionListener(this);
            this.videoView.setOnErrorListener(this);
            this.videoView.setOnVideoSizeChangedListener(this);
            this.videoView.setOnSeekCompleteListener(this);
            this.videoView.setVideoURI(uri);

            // Startup video prepare timer
            this.schedulePrepare(onError);
        }
    }

    private void schedulePrepare( TimerTask onError) {

        // Reset prepare timer
        this.cancelPrepareTimer();
        this.startPrepareTimer(onError);
    }

    private void startPrepareTimer(final TimerTask onError) {
        // A null task arms nothing and leaves prepareTimer null, so onError then reports errors at
        // once.
        if (onError != null) {
            this.prepareTimer = new Timer("PrepareTimer");
            this.prepareTimer.schedule(onError, this.prepareTimeoutMs);
        }
    }

    private void cancelPrepareTimer() {
        if (this.prepareTimer != null) {
            try {
                // purge drops the cancelled task, and nulling the field tells onError that prepare
                // is no longer pending.
                this.prepareTimer.cancel();
                this.prepareTimer.purge();
                this.prepareTimer = null;
            } catch (Exception e) {
                // Don't care about error
            }
        }
    }

    @Override
    public int getDuration() {

        // Returns 0 without a view or when the view throws. A negative view duration is replaced
        // by the stream's DURATION_MS extra when present, else kept: -1 with DURATION_MS "5400000"
        // returns 5400000.
        int duration = 0;
        if (this.videoView != null) {

            // Get duration
            try {
                duration = this.videoView.getDuration();
            } catch (Exception e) {}

            // If duration not available but specified for stream
            if (duration < 0 && this.currentStream != null && this.currentStream.getExtra("DURATION_MS") != null) {
                duration = Integer.parseInt(this.currentStream.getExtra("DURATION_MS"));
            }
        }
        return duration;
    }

    @Override
    public AdTiming onShow() {

        AdTiming timing;
        // The position is the view position times 1020, divided by 1000 in integer arithmetic,
        // plus seekOffsetMs: position 10000 ms with offset 0 gives 10200. LIVE and LIVE_RESTART
        // get LINEAR timing, all other types NON_LINEAR.
        if (this.videoView != null) {
            switch (this.currentStream.getContentType()) {
                case LIVE_RESTART:
                case LIVE:
                   timing = new AdTiming(0, ((1020 * this.videoView.getCurrentPosition()) / 1000) + this.seekOffsetMs,
                        TimeUnit.MILLISECONDS, AdTiming.AdType.LINEAR);
                   break;
                default:
                    timing = new AdTiming(0, ((1020 * this.videoView.getCurrentPosition()) / 1000) + this.seekOffsetMs,
                            TimeUnit.MILLISECONDS, AdTiming.AdType.NON_LINEAR);
            }

        } else {
            // Without a view the position is 0, but currentStream is still read, so a stream must
            // have been opened.
            switch (this.currentStream.getContentType()) {
                case LIVE_RESTART:
                case LIVE:
                    timing = new AdTiming(0, 0, TimeUnit.MILLISECONDS, AdTiming.AdType.LINEAR);
                    break;
                default:
                    timing = new AdTiming(0, 0, TimeUnit.MILLISECONDS, AdTiming.AdType.NON_LINEAR);
            }
        }
        return timing;
    }


    @Override
    public AdMetadata getSubtitleTrack() {
        // The adapter wraps the nmpPlayer captured at this call. It is null until onInfo or
        // onPrepared sets it and again after release; then getters return empty or default values
        // and setters do nothing. An adapter obtained earlier keeps the old player.
        return createTrackSelector(this.nmpPlayer);
    }


    @Override
    public SFRCommonType.VIDEO_PIXEL_QUALITY getCurrentQuality() {
        return null;
    }

    @Override
    public List<SFRCommonType.VIDEO_PIXEL_QUALITY> getAvailableQualities() {
        // Holds at most one entry: the stream's pixel quality for the four listed types when
        // getVideoQuality is non-null, and is empty otherwise.
        List<SFRCommonType.VIDEO_PIXEL_QUALITY> qualities = new ArrayList<>();
        if (this.currentStream != null) {
            switch (this.currentStream.getContentType()) {
                case PRM_LIVE:
                case SHARECAST_PVR:
                case SHARECAST_VOD:
                case OTG_VOD_NMP:
                    if (this.currentStream.getVideoQuality() != null) {
                        qualities.add(this.currentStream.getPixelQuality());
                    }
                    break;
                default:
                    // No op
            }
        }
        return qualities;
    }

    @Override
    public SFRCommonType.VIDEO_PIXEL_QUALITY getSelectedQuality() {
        // Falls back to 480p without a stream, for other types, or when getVideoQuality is null;
        // otherwise returns getPixelQuality.
        SFRCommonType.VIDEO_PIXEL_QUALITY quality = SFRCommonType.VIDEO_PIXEL_QUALITY._480p;
        if (this.currentStream != null) {
            switch (this.currentStream.getContentType()) {
                case PRM_LIVE:
                case SHARECAST_PVR:
                case SHARECAST_VOD:
                case OTG_VOD_NMP:
                    if (this.currentStream.getVideoQuality() != null) {
                        quality = this.currentStream.getPixelQuality();
                    }
                    break;
                default:
                    // No op
            }
        }
        return quality;
    }

    @Override
    public void setQuality(SFRCommonType.VIDEO_PIXEL_QUALITY quality) {
    }
    // ========================================
    // Release current playback
    // ========================================

    @Override
    public void release() {
        // The timer is cancelled first so the timeout task is not started after release.
        // clearCachedStream still sees currentStream, which release leaves set, and only then is
        // the service told playback has stopped.
        this.cancelPrepareTimer();
        this.releasePlayer();
        this.clearCachedStream();
        this.tvApplication.getServiceProvider().getPlaybackService().setStateWithPayload(false, this);
    }

    final void clearCachedStream() {
        // Only SHARECAST streams are released, by passing null to the releaser. Other types and a
        // missing stream do nothing. Called by release and before each retry.
        if (this.currentStream != null) {
            switch (this.currentStream.getContentType()) {
                case SHARECAST_PVR:
                case SHARECAST_VOD:
                    this.recordingCache.onResult(null);
                    break;
                default:
                    // No op
            }
        }
    }

    /**
     * Stops while playing, then stops again unconditionally, each time ignoring errors. The
     * finally block clears videoView and nmpPlayer even when stopping threw, so later calls see no
     * player.
     */
    private void releasePlayer() {
        if (this.videoView != null) {
            try {
                if (this.videoView.isPlaying()) {
                    this.videoView.stopPlayback();
                }
            } catch (Exception e) {
                // ignore & try forced stop
            }

            try {
                this.videoView.stopPlayback();
            } catch (Exception e) {
                // ignore
            } finally {
                this.videoView = null;
                this.nmpPlayer = null;
            }
        }
    }

    // ========================================
    // Player Listeners
    // ========================================

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i1) {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
        // Registered in onPrepared, so every buffering update after prepare repeats onStart to the
        // listener.
        if (viewListener != null) {
            viewListener.onStart();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // A completed seek is reported to the listener as onFinished.
        if (viewListener != null) {
            viewListener.onFinished();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }

    /**
     * Before prepare, the pending prepare timeout retries or reports the failure, so the error is
     * left to it. After prepare, the error is reported to the listener and marked as handled, so
     * MediaPlayer does not call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        if (this.prepareTimer != null) {
            return false;
        }
        if (viewListener != null) {
            viewListener.onError(this.currentStream, new ServiceException(ServiceException.readStreamError));
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
        // Captures the media player from info events so getSubtitleTrack can use it before
        // onPrepared; every info code is left unhandled by returning false.
        this.nmpPlayer = (NMPMediaPlayer) mediaPlayer;
        switch (i) {
            default:
                return false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        // Cancelling first stops the pending retry and nulls prepareTimer, so later errors take
        // onError's listener path.
        this.cancelPrepareTimer();

        this.nmpPlayer = (NMPMediaPlayer) mediaPlayer;
        // The buffering listener is set on the media player, so it can only be registered once the
        // player exists. The view starts at once, then the listener gets STEP3 and the prepared
        // stream.
        if (mediaPlayer != null) {
            this.nmpPlayer.setOnBufferingUpdateListener(this);
            this.videoView.start();
            if (this.viewListener != null) {
                this.viewListener.onStep(ListenerStep.STEP3);
                this.viewListener.onStreamChanged(this.currentStream);
            }
        }
    }

    private AdMetadata createTrackSelector(final NMPMediaPlayer nmpPlayer) {

        // Track type 2 is audio, track type 3 is subtitles
        return new AdMetadata() {
            @Override
            public String[] getUrls() {
                // Collects the language of each non-null type 2 track in player order. The array
                // is empty without a player, without tracks, or when the query throws.
                ArrayList<String> subtitleTracks = new ArrayList<>();

                if (nmpPlayer != null) {
                    try {
                        NMPTrackInfo[] trackInfos = nmpPlayer.getNMPTrackInfo();
                        if (trackInfos != null) {
                            for (final NMPTrackInfo trackInfo : trackInfos) {
                                if (trackInfo != null && trackInfo.getTrackType() == 2) {
                                    subtitleTracks.add(trackInfo.getLanguage());
                                }
                            }
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
                return subtitleTracks.toArray(new String[]{});
            }

            @Override
            public String getMimeType() {
                if (nmpPlayer != null) {
                    try {
                        // Returns the language at the remembered audioTrackIndex when it lies
                        // within the current track list. With a player but no valid index, or on
                        // an error, it returns "fr"; without a player it returns "".
                        int nmpIndex = VideoPlayer.this.audioTrackIndex;
                        if (nmpIndex > -1) {
                            NMPTrackInfo[] trackInfos = nmpPlayer.getNMPTrackInfo();
                            if (trackInfos != null && nmpIndex < trackInfos.length) {
                                NMPTrackInfo trackInfo = trackInfos[nmpIndex];
                                return trackInfo.getLanguage();
                            }
                        }
                    } catch (Throwable t) {
                        // ignored
                    }
                    return "fr";
                } else {
                    return "";
                }
            }

            @Override
            public void addUrl(String language) {
                // Selects the first type 2 track whose language matches, or matches "fr" when the
                // language is empty, and remembers its index. When no track matches, the selection
                // and index stay unchanged.
                try {
                    if (nmpPlayer != null) {
                        final NMPTrackInfo[] trackInfos = nmpPlayer.getNMPTrackInfo();
                        if (StringUtils.isNotEmpty(language)) {
                            if (trackInfos != null) {
                                for (int trackIndex = 0; trackIndex < trackInfos.length; trackIndex++) {
                                    if (trackInfos[trackIndex].getTrackType() == 2 &&
                                            trackInfos[trackIndex].getLanguage().equals(language)) {
                                        nmpPlayer.selectTrack(trackIndex);
                                        VideoPlayer.this.audioTrackIndex = trackIndex;
                                        break;
                                    }
                                }
                            }
                        } else {
                            if (trackInfos != null) {
                                for (int trackIndex = 0; trackIndex < trackInfos.length; trackIndex++) {
                                    if (trackInfos[trackIndex].getTrackType() == 2 &&
                                            trackInfos[trackIndex].getLanguage().equals("fr")) {
                                        nmpPlayer.selectTrack(trackIndex);
                                        VideoPlayer.this.audioTrackIndex = trackIndex;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignored
                }
            }

            @Override
            public String[] getKeywords() {
                // Same as getUrls but for type 3 tracks.
                ArrayList<String> audioTracks = new ArrayList<>();
                try {
                    if (nmpPlayer != null) {
                        NMPTrackInfo[] trackInfos = nmpPlayer.getNMPTrackInfo();
                        if (trackInfos != null) {
                            for (NMPTrackInfo trackInfo : trackInfos) {
                                if (trackInfo != null && trackInfo.getTrackType() == 3) {
                                    audioTracks.add(trackInfo.getLanguage());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignored
                }
                return audioTracks.toArray(new String[]{});
            }

            @Override
            public String getName() {
                // Language at the remembered subtitleTrackIndex when it is valid; null otherwise,
                // including without a player.
                if (nmpPlayer != null) {
                    try {
                        int nmpIndex = VideoPlayer.this.subtitleTrackIndex;
                        if (nmpIndex > -1) {
                            NMPTrackInfo[] trackInfos = nmpPlayer.getNMPTrackInfo();
                            if (trackInfos != null && nmpIndex < trackInfos.length) {
                                NMPTrackInfo trackInfo = trackInfos[nmpIndex];
                                return trackInfo.getLanguage();
                            }
                        }
                    } catch (Throwable t) {
                        // ignored
                    }
                }
                return null;
            }

            @Override
            public void setMimeType(String language) {
                // A non-empty language selects the first matching type 3 track and remembers its
                // index. An empty language deselects the remembered subtitle track and resets the
                // index to -1, and does nothing when no valid track is remembered.
                try {
                    if (nmpPlayer != null) {
                        NMPTrackInfo[] trackInfos = nmpPlayer.getNMPTrackInfo();
                        if (StringUtils.isNotEmpty(language)) {
                            if (trackInfos != null) {
                                for (int trackIndex = 0; trackIndex < trackInfos.length; trackIndex++) {
                                    if (trackInfos[trackIndex].getTrackType() == 3 &&
                                            trackInfos[trackIndex].getLanguage().equals(language)) {
                                        nmpPlayer.selectTrack(trackIndex);
                                        VideoPlayer.this.subtitleTrackIndex = trackIndex;
                                        break;
                                    }
                                }
                            }
                        } else {
                            if (trackInfos != null && VideoPlayer.this.subtitleTrackIndex > -1 && VideoPlayer.this.subtitleTrackIndex < trackInfos.length) {
                                nmpPlayer.deselectTrack(VideoPlayer.this.subtitleTrackIndex);
                                VideoPlayer.this.subtitleTrackIndex = -1;
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
        };
    }
}
