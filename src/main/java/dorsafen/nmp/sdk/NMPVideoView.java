package dorsafen.nmp.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import dorsafen.nmp.sdk.caption.CaptionRenderer;
import dorsafen.nmp.sdk.caption.CaptionSettings;

/**
* NMPVideoView class is responsible for showing Video UI by
* Layout customization and contains a SurfaceView for the NMPMediaPlayer.
* It implements Android's MediaController.MediaPlayerControl
* NMPVideoView class acts as a wrapper of NMPMediaPlayer
* NMPVideoView object will receive setVideoPath(Uri), access playback controls and render
* video and captions.
**/
public class NMPVideoView extends RelativeLayout implements MediaController.MediaPlayerControl {

    private static final String TAG = "NMPVideoView";

    private static final int VERSION_CODE_M = 23;

    // all possible internal states
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    // mCurrentState is a VideoView object's current state.
    // mTargetState is the state that a method caller intends to reach.
    // For instance, regardless the VideoView object's current state,
    // calling start() puts it in the STATE_PLAYING,
    // so we remember the desired state as mTargetState
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;

    private Uri mUri;
    private Map<String, String> mHeaders;

    private Context mContext;
    private NMPMediaPlayer mMediaPlayer = null;
    private CaptionRenderer mCaptionRenderer;

    private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
    private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
    private MediaPlayer.OnErrorListener mOnErrorListener = null;
    private MediaPlayer.OnInfoListener mOnInfoListener = null;
    private NMPMediaPlayer.OnNMPTimedMetadataAvailableListener mOnTimedMetadataAvailableListener = null;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = null;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;

    private int mSeekWhenPrepared;

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mCurrentBufferPercent = 0;

    private boolean mCanPause = false;
    private boolean mCanSeekBack = false;
    private boolean mCanSeekForward = false;

    private MediaController mMediaController = null;
    private SurfaceHolder mSurfaceHolder = null;
    private SurfaceView mSurfaceView = null;
    private LayoutParams mLayoutParams;

    private int mProtocolLog = 0;
    private int mCoreLog = 0;
    private int mRendererLog = 0;

    private int mMaxBandWidth = 0;

    private int mSubtitleTrack = -1;
    private boolean mTrackDownEnabled = false;
    private float mTrackDownRatio = 1;

    /**
     * a SurfaceHolder Callback class to notify when the underlying surface is created, changed or destroyed
     */
    private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        	NMPLog.d(TAG, "Enter");
            // The holder is kept so that a player created after the surface exists can be attached
            // in setupMediaPlayer.
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
            NMPLog.d(TAG, "Leave");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            NMPLog.w(TAG, "surface width:" + w + " , height:" + h);
            if (mMediaPlayer != null) {
                mMediaPlayer.surfaceChanged(w, h);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        	NMPLog.d(TAG, "Enter");
            // after we return from this we can't use the surface any more
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                // The player is detached from the surface before this callback returns. Past that
                // point the surface must not be rendered into.
                mMediaPlayer.setSurface(null);
            }
            NMPLog.d(TAG, "Leave");
        }
    };

    /**
     * a MediaPlayer's OnPreparedListener() to implement the callback for when the media file is ready for playback.
     */
    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
        	NMPLog.v(TAG, "Enter");
            // The state must be PREPARED before the client listener and start() run. Otherwise
            // isInPlaybackState() is false and both calls would do nothing.
            mCurrentState = STATE_PREPARED;
            // Get the video capabilities of the VideoView object's current media source.
            // Content with neither a duration nor a seekable range can't be paused or seeked.
            if (mMediaPlayer.getDuration() == -1 && mMediaPlayer.getSeekableRangeInfo() == null) {
                mCanPause = mCanSeekBack = mCanSeekForward = false;
            } else {
                mCanPause = mCanSeekBack = mCanSeekForward = true;
            }
            // The capability flags are set before the client listener runs, so the listener and
            // the controller see the correct canPause and canSeek values.
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mMediaPlayer);
            }
            if (mMediaController != null) {
                mMediaController.setEnabled(true);
            }
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            NMPLog.i(TAG, "video size: " + mVideoWidth + "/" + mVideoHeight);

            // A seek requested before preparation is replayed here, before start(), so playback
            // begins at that position. Only positive values are replayed. The field is cleared so
            // a later prepare does not seek again.
            if (mSeekWhenPrepared > 0) {
                mMediaPlayer.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = 0;
            }
            // start() called while preparing only recorded the target state. This is where that
            // request takes effect, now that mCurrentState is PREPARED.
            if (mTargetState == STATE_PLAYING) {
                start();
                if (mMediaController != null) {
                    mMediaController.show();
                }
            }
            NMPLog.v(TAG, "Leave");
        }
    };

    /**
     * a MediaPlayer's OnCompletionListener to detect when playback of a file has completed.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
        	NMPLog.v(TAG, "Enter");
            // Completion also disables pausing and seeking. The flags only become true again after
            // the next onPrepared.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            mCanPause = false;
            mCanSeekForward = false;
            mCanSeekBack = false;
            if (mMediaController != null) {
                mMediaController.hide();
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
            NMPLog.v(TAG, "Leave");
        }
    };

    /**
     * to detect the buffering progress of an Internet stream.
     */
    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent)
        {
            mCurrentBufferPercent = percent;
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            NMPLog.d(TAG, "Enter with Size: w: " + width + " h: " + height);
            mVideoWidth = width;
            mVideoHeight = height;

            // The caption layout follows the new video size before the client listener is told.
            mCaptionRenderer.updateVideoDisplayArea(width, height);

            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
            }
            NMPLog.v(TAG, "Leave");
        }
    };

    private MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            NMPLog.v(TAG, "Enter");
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(mp);
            }
            NMPLog.v(TAG, "Leave");
        }
    };

    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            NMPLog.e(TAG, "Error: " + what + "," + extra);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mMediaController != null) {
                mMediaController.hide();
            }
            /* If an error handler has been supplied, use it and finish. */
            if (mOnErrorListener != null) {
                // The client's result is returned. When there is no listener, or it returns false,
                // the result is false.
                if (mOnErrorListener.onError(mMediaPlayer, what, extra)) {
                	NMPLog.v(TAG, "Leave with true");
                    return true;
                }
            }
            NMPLog.v(TAG, "Leave with false");
            return false;
        }
    };

    private MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(mp, what, extra);
            }
            // Info events are always reported as handled, whatever the client listener does.
            return true;
        }
    };

    private NMPMediaPlayer.OnTimedTextListener mOnTimedTextListener = new NMPMediaPlayer.OnTimedTextListener() {
        @Override
        public void onTimedText(MediaPlayer mp, NMPTimedText text) {
            mCaptionRenderer.renderCaption(text);
        }
    };

    private NMPMediaPlayer.OnNMPTimedMetadataAvailableListener mTimedMetadataAvailableListener = new NMPMediaPlayer.OnNMPTimedMetadataAvailableListener() {

        @Override
        public void onTimedMetaDataAvailable(MediaPlayer mp, NMPTimedMetaData data) {
            if (mOnTimedMetadataAvailableListener != null) {
                mOnTimedMetadataAvailableListener.onTimedMetaDataAvailable(mp, data);
            }
        }
    };

    public NMPVideoView() {
        super(null);
    }

    public NMPVideoView(Context context) {
        super(context);
        NMPLog.d(TAG, "Enter");
        initVideoView(context, null);
        NMPLog.d(TAG, "Leave");
    }

    public NMPVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        NMPLog.d(TAG, "Enter");
        initVideoView(context, attrs);
        NMPLog.d(TAG, "Leave");
    }

    public NMPVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        NMPLog.d(TAG, "Enter");
        initVideoView(context, attrs);
        NMPLog.d(TAG, "Leave");
    }

    private void initVideoView(Context context, AttributeSet attrs) {
        NMPLog.d(TAG, "Enter");
        NMPLog.i(TAG, "OS : Android version: "+ Build.VERSION.RELEASE);
        NMPLog.i(TAG, "Device model : "+Build.MODEL+", Manufacturer : "+ Build.MANUFACTURER);
        NMPLog.i(TAG, "Powered by Examplecorp Core SDK, version : 4.6.0.39");
        mContext = context;
        mVideoWidth = 0;
        mVideoHeight = 0;

        // Both dimensions are MATCH_PARENT so the surface fills the whole view.
        mLayoutParams = (LayoutParams)generateDefaultLayoutParams();
        mLayoutParams.width = LayoutParams.MATCH_PARENT;
        mLayoutParams.height = LayoutParams.MATCH_PARENT;

        mSurfaceView = new SurfaceView(context, attrs);
        // setSecure exists from API 17. A secure surface keeps its content out of screenshots and
        // non-secure displays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mSurfaceView.setSecure(true);
        }
        mSurfaceView.setLayoutParams(mLayoutParams);
        mSurfaceView.getHolder().addCallback(mSHCallback);
        // Index 0 places the surface beneath any child views added later.
        this.addView(mSurfaceView, 0);

        // give the focus to the video view
        this.requestFocus();

        // This is created before any callback can run, because the size, caption and timed-text
        // callbacks use it without a null check.
        mCaptionRenderer = new CaptionRenderer(mContext, this);

        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
        NMPLog.d(TAG, "Leave");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        NMPLog.i(TAG, "surface w " + w + ", h" + h + ", oldw " + oldw + ", oldh " + oldh);
        // The caption area is recomputed when the view resizes. This is separate from video size
        // changes, which pass the new video size.
        mCaptionRenderer.updateVideoDisplayArea();
    }

    @Override
    public String toString() {
        return new String("Examplecorp " + TAG + " - super=" + super.toString());
    }

    /**
     * Sets the video Path
     *
     * @param path of the video file set to MediaPlayer object
     */
    public void setVideoPath(String path) {
    	NMPLog.d(TAG, "Enter with Uri:" + path);
        setVideoURI(Uri.parse(path));
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Sets the video URI
     *
     * @param uri of the video file set to MediaPlayer object
     */
    public void setVideoURI(Uri uri) {
        setVideoURI(uri, null);
    }

    /**
     * Sets the video URI and header
     *
     * @param uri of the video file set to MediaPlayer object
     * @param headers headers passed with the data source
     */
    private void setVideoURI(Uri uri, Map<String, String> headers) {
    	NMPLog.d(TAG, "Enter with Uri:" + uri);
        mUri = uri;
        mHeaders = headers;
        openVideo();
        NMPLog.d(TAG, "Leave");
    }

    public void stopPlayback() {
    	NMPLog.d(TAG, "Enter");
        // Without a player nothing is reset, and the state fields keep their values.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Releasing and nulling the player means the next open builds a new one and registers
            // the listeners again.
            mMediaPlayer = null;
            mCaptionRenderer.reset();
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
            mSeekWhenPrepared = 0;
            mCanPause = false;
            mCanSeekForward = false;
            mCanSeekBack = false;
        }
        NMPLog.d(TAG, "Leave");
    }

    /**
     * open video instance for setVideoPath
     */
    private void openVideo() {
    	NMPLog.d(TAG, "Enter");

        setupMediaPlayer();

        try {
            // initialize mCurrentBufferPercent
            mCurrentBufferPercent = 0;
            mSubtitleTrack = -1;
            // Logging and bandwidth values, which may have been set before any player existed, are
            // applied ahead of setDataSource.
            mMediaPlayer.setDebugLogs(mProtocolLog, mCoreLog, mRendererLog);
            mMediaPlayer.setMaxBandwidth(mMaxBandWidth);

            mMediaPlayer.setDataSource(mContext, mUri, mHeaders);

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();

            // we don't set the target state here either, but preserve the
            // target state that was there before.
            mCurrentState = STATE_PREPARING;
            attachMediaController();
        } catch(IllegalArgumentException e) {
            NMPLog.w(TAG, "Unable to open content: " + mUri, e);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Open failures are sent through mErrorListener, so the client error listener is
            // notified the same way as for player errors. The ERROR state keeps
            // isInPlaybackState() false.
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch(IOException e) {
            NMPLog.w(TAG, "Unable to open content: " + mUri, e);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        NMPLog.d(TAG, "leave");
    }

    private void setupMediaPlayer() {
    	NMPLog.d(TAG, "Enter");

        // The player is created once and then reused. Later opens stop and reset it instead, so
        // the listeners registered here stay attached.
        if(mMediaPlayer == null) {

            try {
                mMediaPlayer = new NMPMediaPlayer(mContext);
                mMediaPlayer.setOnPreparedListener(mPreparedListener);
                mMediaPlayer.setOnCompletionListener(mCompletionListener);
                mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
                mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
                mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
                mMediaPlayer.setOnTimedTextListener(mOnTimedTextListener);
                mMediaPlayer.setOnErrorListener(mErrorListener);
                mMediaPlayer.setOnInfoListener(mInfoListener);
                mMediaPlayer.setOnTimedMetaDataAvailableListener(mTimedMetadataAvailableListener);
            } catch (Exception ex) {
                NMPLog.e(TAG, "create NMPMediaPlayer failed... " + ex.getMessage());
            }
        } else {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mCaptionRenderer.reset();
            NMPLog.e(TAG, "mMediaPlayer instance is already created and try to reset...");
        }

        // The track-down setters also store their values when no player exists. These values are
        // pushed into every new or reset player here.
        mMediaPlayer.setTrackDown(mTrackDownEnabled);
        mMediaPlayer.setTrackDownThreshold(mTrackDownRatio);

        // When the surface already exists, surfaceCreated will not fire again, so the display and
        // its current frame size are attached now. Otherwise surfaceCreated attaches them later.
        if (mSurfaceHolder != null) {
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.surfaceChanged(mSurfaceHolder.getSurfaceFrame().width(), mSurfaceHolder.getSurfaceFrame().height());
        }
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Sets the MediaController object to VideoView
     * MediaController object will control the player
     *
     * @param controller specifies which controller object to set
     */
    public void setMediaController(MediaController controller) {
        if (mMediaController != null) {
            // The old controller is hidden before it is replaced, so it does not stay on screen.
            mMediaController.hide();
        }
        mMediaController = controller;
        attachMediaController();
    }

    private void attachMediaController() {
        // The controller is attached only if a player already exists.
        if (mMediaPlayer != null && mMediaController != null) {
            mMediaController.setMediaPlayer(this);
            View anchorView = this;
            mMediaController.setAnchorView(anchorView);
            // The controller stays disabled until a playback state is reached. onPrepared enables
            // it.
            mMediaController.setEnabled(isInPlaybackState());
        }
    }

    /**
     * Start the playback
     */
    @Override
    public void start() {
    	NMPLog.d(TAG, "Enter");
        // The target is recorded before the state check so that a start() during preparation is
        // carried out later by onPrepared.
        mTargetState = STATE_PLAYING;
        // Before preparation, and while already playing, nothing is sent to the player. start()
        // after completion restarts, because PLAYBACK_COMPLETED counts as a playback state.
        if (isInPlaybackState() && mCurrentState != STATE_PLAYING) {
            // check that the content may be read before starting
            if (DevicePermissions.isReadPermissionGranted(mContext, mUri.toString())) {
                mMediaPlayer.start();
                mCaptionRenderer.start();
                mCurrentState = STATE_PLAYING;
            } else {
                mCurrentState = STATE_ERROR;
                mTargetState = STATE_ERROR;
                // A denied read permission goes through the same error path as player errors, so
                // the client error listener sees it and the state becomes ERROR. The early return
                // skips the Leave log.
                mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
                return;
            }
        }
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Pause the playback
     */
    @Override
    public void pause() {
    	NMPLog.d(TAG, "Enter");
        if (isInPlaybackState()) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                // Captions pause together with the player. resume() starts both again.
                mCaptionRenderer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }
        // The target is set even when nothing is playing, so a pause during preparation stops
        // onPrepared from starting playback.
        mTargetState = STATE_PAUSED;
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Resume the playback
     */
    public void resume() {
    	NMPLog.d(TAG, "Enter");
        mTargetState = STATE_PLAYING;
        // Unlike start(), this restarts the player whenever it is in a playback state. There is no
        // permission or already-playing check, and captions are restarted with it.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCaptionRenderer.start();
            mCurrentState = STATE_PLAYING;
        }
        NMPLog.d(TAG, "Leave");
    }

    /**
     * get current track duration milliseconds
     * @return the current playback duration
     */
    @Override
    public int getDuration() {
        // Returns -1 until prepared. This is the same value that onPrepared treats as having no
        // duration.
        return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
    }

    /**
     * get current playback position milliseconds
     *
     * @return the current position
     */
    @Override
    public int getCurrentPosition() {
        // Returns 0 until prepared.
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Seeks to required position
     * @param msec to indicate the position in milliseconds
     */
    @Override
    public void seekTo(int msec) {
    	NMPLog.d(TAG, "Enter with msec : "+msec);
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            // Captions on screen are cleared so old text is not shown at the new position.
            mCaptionRenderer.clean();
            // The pending seek is cleared so an older request cannot be replayed over this one at
            // the next prepare.
            mSeekWhenPrepared = 0;
        } else {
            // The position is kept until onPrepared. A later call replaces an earlier one, so only
            // the last pending seek is applied.
            mSeekWhenPrepared = msec;
        }
        NMPLog.d(TAG, "Leave");
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() ? mMediaPlayer.isPlaying() : false;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    private boolean isInPlaybackState() {
        // Player queries and controls are only used in PREPARED, PLAYING, PAUSED and
        // PLAYBACK_COMPLETED.
        return (mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }

    // boolean functions to check seeking capabilities of content
    @Override
    public boolean canPause() {
        return mCanPause;
    }

    @Override
    public boolean canSeekBackward() {
        return mCanSeekBack;
    }

    @Override
    public boolean canSeekForward() {
        return mCanSeekForward;
    }

    public Date getCurrentDate() {
        return (mMediaPlayer == null) ? null : mMediaPlayer.getCurrentDate();
    }

    @Override
    public int getAudioSessionId() {
        return (mMediaPlayer == null) ? 0 : mMediaPlayer.getAudioSessionId();
    }

    /*
    * Set Listener for an event when the media file is ready for playback
    */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.mOnPreparedListener = listener;
    }
    /*
    * Set Listener for event when playback of a file has completed
    */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    	NMPLog.v(TAG, "Enter");
        this.mOnCompletionListener = listener;
        NMPLog.v(TAG, "Leave");
    }

    /*
    * Set Listener for error
    */
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        this.mOnErrorListener = listener;
    }

    /*
    * Set Listener for info
    */
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        this.mOnInfoListener = listener;
    }

    /*
    * Set Listener for timed metadata
    */
    public void setOnTimedMetaDataAvailableListener(NMPMediaPlayer.OnNMPTimedMetadataAvailableListener listener) {
        this.mOnTimedMetadataAvailableListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        this.mOnSeekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        this.mOnVideoSizeChangedListener = listener;
    }

    /**
     * Returns the seekable range of the stream, or null without a player
     */
    public long[] getSeekableRangeInfo() {
        return (mMediaPlayer == null) ? null : mMediaPlayer.getSeekableRangeInfo();
    }

    public void setDebugLogs(int protocol, int core, int renderer) {
        mProtocolLog = protocol;
        mCoreLog = core;
        mRendererLog = renderer;
    }

    public void setMaxBandwidth(int bandWidth) {
    	NMPLog.d(TAG, "Enter with bandWidth " + bandWidth);

        // Zero and negative values are both stored as 0.
        if (bandWidth > 0) {
            mMaxBandWidth = bandWidth;
        } else {
            mMaxBandWidth = 0;
        }
        // The value is also kept for later opens, which apply it in openVideo.
        if(mMediaPlayer != null) {
            mMediaPlayer.setMaxBandwidth(mMaxBandWidth);
        }

        NMPLog.d(TAG, "Leave");
    }

    public int getMaxBandWidth() {
        return mMaxBandWidth;
    }

    /**
     * Returns an array of track information.
     *
     * @return Array of track info objects of the stream, or null if there is no player.
     *
     * @see NMPTrackInfo
     *
     */
    public NMPTrackInfo[] getNMPTrackInfo() {
        NMPLog.v(TAG, "Enter");
        NMPTrackInfo[] trackInfo = null;

        if (mMediaPlayer == null) {
            NMPLog.w(TAG, "Leave with invalid mMediaPlayer");
        } else {
            NMPLog.v(TAG, "Leave with real tracks");
            trackInfo = mMediaPlayer.getNMPTrackInfo();
        }

        return trackInfo;
    }

    /**
     * Selects a track.
     * <p>
     * Selecting a subtitle track deselects the previously selected subtitle track.
     * </p>
     *
     * @param index Track index of which will be selected. The valid ranges for track index is from 0 to (size of NMPTrackInfo - 1)
     *
     * @see #getNMPTrackInfo
     *
     */
    @SuppressLint("NewApi")
    public void selectTrack(int index) {
        NMPLog.v(TAG, "Enter");
        if (index < 0) {
            NMPLog.e(TAG, "Leave with invalid track index");
            return;
        }

        if (mMediaPlayer == null) {
            NMPLog.w(TAG, "Leave with invalid mMediaPlayer");
        } else {
            NMPTrackInfo[] infoList = mMediaPlayer.getNMPTrackInfo();
            // A null track list or an index past its end is ignored and nothing is selected.
            if (infoList != null && index < infoList.length) {
                // track type 3 is a subtitle track
                if (infoList[index].getTrackType() == 3) {
                    // Only one subtitle track is kept selected. The previous one is deselected
                    // first, which also resets the caption renderer, even when it is the same
                    // index.
                    if ( mSubtitleTrack != -1) {
                        deselectTrack(mSubtitleTrack);
                    }
                    mSubtitleTrack = index;
                }
                mMediaPlayer.selectTrack(index);
            }
            NMPLog.v(TAG, "Leave");
        }
    }

    /**
     * Deselect a track.
     *
     * @param index Track index of which will be deselected. The valid ranges for track index is from 0 to (size of NMPTrackInfo - 1)
     *
     * @see #getNMPTrackInfo
     *
     */
    @SuppressLint("NewApi")
    public void deselectTrack(int index) {
        NMPLog.v(TAG, "Enter");
        if (index < 0) {
            NMPLog.e(TAG, "Leave with invalid track index");
            return;
        }

        if (mMediaPlayer == null) {
            NMPLog.w(TAG, "Leave with invalid mMediaPlayer");
        } else {
            NMPTrackInfo[] infoList = mMediaPlayer.getNMPTrackInfo();
            if (infoList != null && index < infoList.length) {
                if (infoList[index].getTrackType() == 3) {
                    mCaptionRenderer.reset();
                    mSubtitleTrack = -1;
                }
            }
            // Unlike selectTrack, this call reaches the player even when the track list is null or
            // the index is past its end.
            mMediaPlayer.deselectTrack(index);
            NMPLog.v(TAG, "Leave");
        }
    }

    /**
     * set Caption Settings object
     *
     * @param captionSettings Caption Settings object
     *
     */
    public void setCaptionSettings(CaptionSettings captionSettings)
    {
        mCaptionRenderer.setCaptionSettings(captionSettings);
    }

    /**
     * get Caption Settings object
     *
     * @return Caption Settings object
     *
     */
    public CaptionSettings getCaptionSettings()
    {
        return mCaptionRenderer.getCaptionSettings();
    }

    /**
     * set TrackDown flag
     */
    public void setTrackDown(boolean enable) {
        mTrackDownEnabled = enable;
        if(mMediaPlayer != null) {
            mMediaPlayer.setTrackDown(enable);
        }
    }

    /**
     * isTrackDownEnabled
     *
     * @return Whether TrackDown is enabled
     *
     */

    public boolean isTrackDownEnabled() {
        return mTrackDownEnabled;
    }

    /**
     * set TrackDown's threshold value
     *
     * @param ratio Threshold ratio setting. Valid values: 0 <= ratio <= 1
     * NaN : reset to the default of 1;
     * values outside the valid range are clamped to it
     *
     */

    public void setTrackDownThreshold(float ratio) {
        // NaN becomes 1, then the value is clamped to the range 0 to 1. For example, 1.5 becomes
        // 1, -0.2 becomes 0, and 0.7 is kept.
        mTrackDownRatio = Float.isNaN(ratio)?1:ratio;
        if (mTrackDownRatio < 0) {
            mTrackDownRatio = 0;
        } else if (mTrackDownRatio > 1) {
            mTrackDownRatio = 1;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.setTrackDownThreshold(mTrackDownRatio);
        }
    }

    /**
     * get TrackDown's threshold value
     *
     * @return Threshold ratio, 0 <= ratio <= 1
     *
     */

    public float getTrackDownThreshold() {
        return mTrackDownRatio;
    }

    /**
     * add partition subtitle with a supplied url.
     *
     * @param url local or remote uri of the subtitle
     * @param mimeType the subtitle's mime type
     * @param language the subtitle's language
     *
     * @return true if the partition subtitle is added successfully, else false.
     *
     */
    public boolean addSubtitleSource(String url, String mimeType, String language) {
        NMPLog.d(TAG, "Enter with xLanguage: " + language + " , url:" + url);

        if(mMediaPlayer == null) {
            NMPLog.w(TAG, "Leave failed because mMediaPlayer is null.");
            return false;
        }

        return mMediaPlayer.addSubtitleSource(url, mimeType, language);
    }

    /**
     * add partition subtitle with a supplied data.
     *
     * @param subData data (in bytes) of the subtitle
     * @param mimeType the subtitle's mime type
     * @param language the subtitle's language
     *
     * @return true if the partition subtitle is added successfully, else false.
     *
     */
    public boolean addSubtitleSource(byte[] subData, String mimeType, String language) {
        NMPLog.d(TAG, "Enter with xLanguage: " + language + " , mimeType:" + mimeType);

        if(mMediaPlayer == null) {
            NMPLog.w(TAG, "Leave failed because mMediaPlayer is null.");
            return false;
        }

        return mMediaPlayer.addSubtitleSource(subData, mimeType, language);
    }

}
