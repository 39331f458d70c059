/*
 * Plays the shared TV player in a floating overlay. It uses two system-alert windows: root, a
 * wrap-content window placed at the PIP position that normally holds pipView, and fullContainer, a
 * full-screen window that ignores touches. In move mode, pipView is moved into fullContainer and
 * positioned by its margins, so it can be dragged and resized. Leaving move mode copies the
 * margins and size back into root's window parameters. Touches on root go to PipTouchListener and
 * the gesture detector. The service stops itself on player error, completion or stop, on the close
 * button, and on an off-hook phone call.
 */
package com.welvelia.android.mobiletv.background;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvelia.android.core.AndroidVersion;
import com.welvelia.android.mobiletv.AppConfig;
import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.mobiletv.enabler.media.TvMediaPlayer;
import com.welvelia.android.mobiletv.view.tv.TvPlayer;
import com.welvelia.android.mobiletv.view.tv.TvPlayerCallback;
import com.welvelia.android.mobiletv.view.tv.TvPlayerState;

import java.util.Timer;
import java.util.TimerTask;

public class PIPService extends Service {

    /**
     * Set true on creation and false by the close button. It is forced false below API 16.
     */
    private static boolean pipEnabled = false;

    /**
     * True from onCreate until onDestroy. setPipBounds ignores calls while it is false.
     */
    public static boolean isRunning = false;

    /**
     * Set by start and used to reach the UI thread from the auto-exit timer. While it is null the
     * timer does nothing.
     */
    private static Activity activity = null;

    /**
     * Reference width in pixels. Resizes are accepted only between 0.6 and 3 times this width.
     */
    private float pipWidth;

    /**
     * First child of the inflated layout. It moves between root and fullContainer.
     */
    ViewGroup pipView;

    /**
     * In move mode the margins hold the screen position. When pipView is docked in root, the
     * margins are 0 and the window's x/y hold the position.
     */
    FrameLayout.LayoutParams pipLayoutParams;

    private ViewGroup root;

    private ViewGroup fullContainer;

    private TvPlayer player;

    private WindowManager windowManager;

    private WindowManager.LayoutParams rootLayoutParams;

    /**
     * Default 16:9 until the video size is known.
     */
    private float aspectRatio = 16.0f / 9.0f;

    private ImageView closeButton;

    private ImageView volumeButton;

    private View progressView;

    private AudioManager audioManager;

    private boolean muted = false;

    /**
     * True while pipView sits in fullContainer, that is, during move mode.
     */
    private boolean inPipMode = false;

    /**
     * Stays true for the 200 ms while pipView is moved back to root. setPipMode ignores requests
     * during that time.
     */
    private boolean transitioning = false;

    /**
     * Auto-exit timer of the current move mode. Replaced on each entry and cancelled at destroy.
     */
    private Timer moveModeTimer;

    /**
     * Set from the start intent and opened again on double tap.
     */
    private String viewKey;

    private Bundle viewExtras;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // refitPip only acts in move mode, so the service enters move mode, refits, and leaves. If
        // it was already in move mode, it still ends outside it.
        setPipMode(true);
        refitPip();
        setPipMode(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    
        isRunning = true;
    
        PIPService.setPipEnabled(true);
    
        this.pipWidth = this.getResources().getDimensionPixelSize(R.dimen.pip_width);
    
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    
        this.root = new FrameLayout(this);
        this.root.setOnTouchListener(this.touchListener);
    
        // The two flag sets differ only by FLAG_SECURE, which is added when screen capture is not
        // allowed.
        final int flags = !AppConfig.SCREEN_CAPTURE_ALLOWED ? WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_SECURE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE : WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        this.rootLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flags, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes the window's x/y offsets from the top-left corner of the screen.
        this.rootLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        this.windowManager.addView(this.root, this.rootLayoutParams);
    
        this.fullContainer = new FrameLayout(this);
        // The full-screen window is not touchable, so touches pass through to whatever lies below
        // it.
        this.windowManager.addView(this.fullContainer, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT));
    
        LayoutInflater.from(this).inflate(R.layout.picture_in_picture, root, true);
        this.pipView = (ViewGroup) this.root.getChildAt(0);
        this.pipLayoutParams = (FrameLayout.LayoutParams) pipView.getLayoutParams();
    
        // Le conteneur de la surface doit être celui du layout
        FrameLayout surfaceContainer = (FrameLayout) root.findViewById(R.id.pip_surface_container);
    
        // The player belongs to the application. Its video surface is moved into this layout's
        // container.
        player = ((SFRTVApplication) getApplication()).getTvPlayer();
        player.setSurfaceContainer(surfaceContainer);
    
        this.player.getMediaPlayer().setListener(this.playerListener);
        this.player.setCallback(this.playerCallback);
    
        // Le ratio de la vidéo n'est connu qu'une fois sa taille reçue
        if (this.player.getMediaPlayer().getVideoWidth() != 0) {
            // The ratio is taken from the current video size if it is already known, so 1280x720
            // gives about 1.778.
            this.aspectRatio = (float) this.player.getMediaPlayer().getVideoWidth() / (float) this.player.getMediaPlayer().getVideoHeight();
        }
    
        // La vue vidéo occupe tout le conteneur
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        player.getVideoView().setLayoutParams(layoutParams);
    
        this.closeButton = (ImageView) root.findViewById(R.id.pip_close_btn);
        // The close button stays hidden until a single tap pauses playback.
        this.closeButton.setVisibility(View.GONE);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing releases the shared player, disables PIP and stops the service.
                player.release();
                PIPService.pipEnabled = false;
                PIPService.this.stopSelf();
            }
        });
    
        this.volumeButton = (ImageView) root.findViewById(R.id.video_overlay_volume_btn);
        updateMuteButton();
    
        this.gestureDetector = new GestureDetector(this, this.gestureListener);
    
        progressView = root.findViewById(R.id.progress);
    
        // Despite its name, pausePlayback calls start on the media player and hides the close
        // button.
        pausePlayback();
    
        // The progress view stays visible until the video reports a nonzero width.
        if (player.getMediaPlayer().getVideoWidth() == 0) {
            progressView.setVisibility(View.VISIBLE);
            progressView.bringToFront();
        } else {
            hideProgress();
        }
    
        // Passe brièvement en mode déplacement afin d'initialiser les layout params
        setPipMode(true);
        // With move mode active, the size is set from pip_width at (0, 0). Leaving move mode then
        // copies it into the window parameters.
        updatePipPosition(0, 0, this.getResources().getDimensionPixelSize(R.dimen.pip_width));
        setPipMode(false);
    
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Phone state changes are watched so an off-hook call can stop playback.
        registerReceiver(phoneStateReceiver, filter);
    }

    @Override
    public void onDestroy() {
    
        // Clearing activity makes a timer task that is already running skip its UI hop.
        activity = null;
        isRunning = false;
        if (this.moveModeTimer != null) {
            this.moveModeTimer.cancel();
        }
    
        // Both overlay windows added in onCreate are removed here.
        this.windowManager.removeView(this.root);
        this.windowManager.removeView(this.fullContainer);
    
        // The mute button changes the global music stream, so the stream is unmuted on exit.
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    
        unregisterReceiver(this.phoneStateReceiver);
    
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Full-screen state is cleared each time the service is started.
        TvPlayerState.setFullScreen((SFRTVApplication) getApplication(), false);

        if (intent != null && intent.hasExtra("viewKey")) {
            viewKey = intent.getStringExtra("viewKey");
        } else {
            // Without a viewKey extra, double tap opens "/main/tv".
            viewKey = "/main/tv";
        }

        if (intent != null && intent.hasExtra("viewExtras")) {
            viewExtras = intent.getParcelableExtra("viewExtras");
        } else {
            // Extras from an earlier start are dropped when the new intent has none.
            viewExtras = null;
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * The context must be a MobileTV activity. It is kept so the move-mode timer can reach the UI
     * thread.
     */
    public static void start(Context context, String viewKey, Bundle viewExtras) {
    
        Intent intent = new Intent(context, PIPService.class);
        intent.putExtra("viewKey", viewKey);
        intent.putExtra("viewExtras", viewExtras);

        context.startService(intent);
        activity = (MobileTV) context;
    }

    /**
     * Inhibe ou active le mode PIP, dans les limites de la version d'Android
     */
    public static void setPipEnabled(boolean enabled) {
        if (AndroidVersion.getSdkVersion() >= 16) {
            PIPService.pipEnabled = enabled;
        } else {
            PIPService.pipEnabled = false;
        }
    }

    public static boolean isPipEnabled() {
        return PIPService.pipEnabled;
    }

    /**
     * Applies only in move mode while the service runs. The requested rectangle is grown to the
     * video ratio and centred. For example, at 16:9 a 200x200 request at left 100 becomes 355 wide
     * with left (int)(100 - 77.5) = 22. If the width falls outside 0.6–3 times pipWidth, the whole
     * change, position included, is dropped.
     */
    final void setPipBounds(float left, float top, float width, float height) {

        if (this.inPipMode && isRunning) {
    
            // Ce qui doit rentrer dans le rectangle demandé
            int contentWidth = (int) width;
            int contentHeight = (int) height;
    
            // Le rectangle demandé a-t-il le bon ratio?
            if (width / height < this.aspectRatio) {
                contentWidth = (int) (this.aspectRatio * height);
            } else if (width / height > this.aspectRatio) {
                contentHeight = (int) (width / this.aspectRatio);
            }
    
            // Centre le contenu sur le rectangle demandé
            int contentLeft = (int) (left - (contentWidth - width) * 0.5);
            int contentTop = (int) (top - (contentHeight - height) * 0.5);
    
            // N'applique la nouvelle taille que si elle reste dans les limites autorisées
            float ratio = contentWidth / this.pipWidth;
    
            if (ratio >= 0.6f && ratio <= 3.0f) {
                this.pipLayoutParams.leftMargin = contentLeft;
                this.pipLayoutParams.topMargin = contentTop;
                this.pipLayoutParams.width = contentWidth;
                this.pipLayoutParams.height = contentHeight;
                this.pipView.requestLayout();
            }
        }
    }

    /**
     * Synchronized, and a no-op when the mode already matches or a switch is in progress. Entering
     * moves pipView into fullContainer at the window position and hides root. Leaving resizes the
     * window first and moves pipView back only after 200 ms. Until then inPipMode stays true and
     * transitioning blocks new requests.
     */
    final synchronized void setPipMode(boolean enable) {
    
        if (enable != this.inPipMode && !this.transitioning) {

            this.transitioning = true;

            if (enable) {
                this.fullContainer.setVisibility(View.VISIBLE);
                this.root.removeView(this.pipView);
                this.pipLayoutParams.leftMargin = this.rootLayoutParams.x;
                this.pipLayoutParams.topMargin = this.rootLayoutParams.y;
                fullContainer.addView(this.pipView, this.pipLayoutParams);
                this.root.setVisibility(View.INVISIBLE);
                this.inPipMode = true;
                this.transitioning = false;
    
                // Sort automatiquement du mode déplacement après 25 secondes
                if (this.moveModeTimer != null) {
                    // Only one auto-exit timer is kept, so an earlier one is cancelled.
                    this.moveModeTimer.cancel();
                }
                this.moveModeTimer = new Timer();
                this.moveModeTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer runs on its own thread, so it needs the activity to run
                        // setPipMode on the UI thread. If activity is null, nothing happens.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PIPService.this.setPipMode(false);
                                }
                            });
                        }
                    }
                }, 25000L);
            } else {
                // The margins and size from move mode become the position and size of the root
                // window.
                this.rootLayoutParams.x = this.pipLayoutParams.leftMargin;
                this.rootLayoutParams.y = this.pipLayoutParams.topMargin;
                this.rootLayoutParams.width = this.pipLayoutParams.width;
                this.rootLayoutParams.height = this.pipLayoutParams.height;
    
                this.windowManager.updateViewLayout(this.root, this.rootLayoutParams);
                this.root.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PIPService.this.root.setVisibility(View.VISIBLE);
                        PIPService.this.fullContainer.removeView(PIPService.this.pipView);
                        // Inside root the view sits at the window origin, so the margins are reset
                        // to 0.
                        PIPService.this.pipLayoutParams.leftMargin = 0;
                        PIPService.this.pipLayoutParams.topMargin = 0;
                        PIPService.this.root.addView(PIPService.this.pipView, PIPService.this.pipLayoutParams);
                        PIPService.this.fullContainer.setVisibility(View.INVISIBLE);
                        PIPService.this.inPipMode = false;
                        PIPService.this.transitioning = false;
                    }
                }, 200L);
            }
        }
    }

    /**
     * Clamps the position so no more than half of the PIP leaves the screen on any side. On a
     * 1080-pixel-wide display with a 400-pixel PIP, left is kept within [-200, 880]. The height is
     * then recomputed from the width and ratio.
     */
    @TargetApi(13)
    final void refitPip() {
    
        if (this.inPipMode) {
    
            Point displaySize = new Point();
            this.windowManager.getDefaultDisplay().getSize(displaySize);
    
            int displayWidth = displaySize.x;
            int displayHeight = displaySize.y;
    
            int currentLeft = this.pipLayoutParams.leftMargin;
            int currentTop = this.pipLayoutParams.topMargin;
            int currentWidth = this.pipView.getWidth();
            int currentHeight = this.pipView.getHeight();
    
            int newLeft = Math.min(Math.max(-currentWidth / 2, currentLeft), displayWidth - currentWidth / 2);
            int newTop = Math.min(Math.max(-currentHeight / 2, currentTop), displayHeight - currentHeight / 2);
    
            this.updatePipPosition(newLeft, newTop, currentWidth);
        }
    }

    /**
     * The height follows from the width, so width 320 at 16:9 gives 180.
     */
    private void updatePipPosition(final float left, final float top, final float width) {
        this.setPipBounds(left, top, width, width / this.aspectRatio);
    }

    private final TvMediaPlayer.Listener playerListener = new TvMediaPlayer.Listener() {

        @Override
        public void onError() {
            PIPService.this.stopSelf();
        }

        @Override
        public void onPlay() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onCompletion() {
            PIPService.this.stopSelf();
        }

        @Override
        public void onStopped() {
            PIPService.this.stopSelf();
        }

        @Override
        public void onVideoSizeChanged(final int width, final int height) {
            // A nonzero width means frames are arriving, so the progress view is hidden.
            if (width != 0) {
                PIPService.this.hideProgress();
            }

            // The ratio is only updated when both dimensions are nonzero, which avoids dividing by
            // zero.
            if (width != 0 && height != 0) {
                PIPService.this.aspectRatio = (float) width / (float) height;
            }

            // The service enters move mode to recompute the bounds with the new ratio, then
            // returns to the mode it was in before.
            final boolean initialMode = PIPService.this.inPipMode;
            PIPService.this.setPipMode(true);

            // Recalcule les layout params avec le nouveau ratio
            PIPService.this.updatePipPosition(pipLayoutParams.leftMargin, pipLayoutParams.topMargin, pipLayoutParams.width);

            PIPService.this.setPipMode(initialMode);
        }

        @Override
        public void onBufferingEnd() {
        }

        @Override
        public void onBufferingStart() {
        }

        @Override
        public void onBufferingUpdate(final int pos) {
        }

        @Override
        public void onSeekComplete(final int pos) {
        }

        @Override
        public void onAuthGateRequired(final String[] deniedMethods, final int callerType, final String[] callerIds, final int authGateStatus) {
        }

        @Override
        public void onMessage(final String value) {

        }

        @Override
        public void onPrepared() {

        }
    };

    private TvPlayerCallback playerCallback = new TvPlayerCallback() {

        @Override
        public void onStarted() {
        }

        @Override
        public void onStopped() {
            // When the player's callback reports a stop, the service stops too.
            PIPService.this.stopSelf();
        }

        @Override
        public void onSizeChanged(final int width, final int height) {
        }
    };

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * The mute state is tracked here. Each tap mutes or unmutes the global music stream and
     * rebinds the button to the opposite action.
     */
    private void updateMuteButton() {

        if (this.muted) {
            volumeButton.setImageResource(R.drawable.media_controller_volume_mute);
            volumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PIPService.this.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    muted = false;
                    updateMuteButton();
                }
            });
        } else {
            volumeButton.setImageResource(R.drawable.media_controller_volume);
            volumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PIPService.this.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    muted = true;
                    updateMuteButton();
                }
            });
        }
    }

    private void pausePlayback() {
        player.getMediaPlayer().start();

        closeButton.setVisibility(View.GONE);
    }

    private final View.OnTouchListener touchListener = new PipTouchListener(this);

    /**
     * Receives every touch event from PipTouchListener to detect single and double taps.
     */
    GestureDetector gestureDetector;

    /**
     * The one delayed GestureStartRunnable. Taps and the end of a touch cancel it so they do not
     * start a move.
     */
    Runnable pendingRunnable;

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Toggles between paused with the close button shown, and playing with it hidden.
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {

            if (PIPService.this.pendingRunnable != null) {
                PIPService.this.pipView.removeCallbacks(PIPService.this.pendingRunnable);
            }

            if (closeButton.getVisibility() == View.GONE) {
                player.getMediaPlayer().pause();
                closeButton.setVisibility(View.VISIBLE);
            } else {
                pausePlayback();
            }

            return false;
        }

        // The root touch listener is detached so later touches are not handled. Playback resumes,
        // and the stored view opens with lockScreen set to true, creating the extras bundle if
        // there was none. The service keeps running.
        @Override
        public boolean onDoubleTap(final MotionEvent event) {

            if (PIPService.this.pendingRunnable != null) {
                PIPService.this.pipView.removeCallbacks(PIPService.this.pendingRunnable);
            }

            root.setOnTouchListener(null);

            pausePlayback();

            if (viewExtras == null) {
                viewExtras = new Bundle();
            }

            viewExtras.putBoolean("lockScreen", true);

            ((SFRTVApplication) getApplication()).openView(viewKey, viewExtras);

            return false;
        }
    };

    private final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                
                if(intent != null) {
                    
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                    if (TextUtils.equals(intent.getAction(), TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {

                        // Only the off-hook state acts. It stops playback and the service, while
                        // ringing and idle are ignored.
                        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                            
                            player.getMediaPlayer().stopPlayback();
    
                            PIPService.this.stopSelf();
                        }
                    }
                }
            }
        }
    };
}
