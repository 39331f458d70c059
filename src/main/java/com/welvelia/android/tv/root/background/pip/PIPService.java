/*
 * Shows a floating picture-in-picture window as a started service. The window is a FrameLayout
 * added through WindowManager as a system alert overlay, and it holds the playback service's
 * shared VideoView, a top bar, and play/pause and mute buttons. PipLauncher.start checks overlay
 * permission and player state, then sends an intent with the route key, the extras and the first
 * rectangle; onCreate builds the window, and onStartCommand applies that rectangle through
 * PipTouchHandler. Gestures come back through pipListener, which moves or resizes the window,
 * toggles the controls, restores the app or closes. The static state field answers isRunning, and
 * requestStop and requestClose reach the running instance with further start intents.
 */
package com.welvelia.android.tv.root.background.pip;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.report.Report.ReportKey;
import com.welvelia.android.tv.model.report.Report.ReportType;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.background.pip.AnimatedPipHandler.AnimationState;
import com.welvelia.android.tv.root.background.pip.PipTouchHandler.PipListener;
import com.welvelia.android.tv.root.helpers.OverlayPermissions;
import com.welvelia.android.tv.root.helpers.OverlayPermissions.PermissionDisabledException;
import com.welvelia.android.tv.root.view.StreamPlayer;
import com.welvelia.android.tv.root.view.VideoPlayer;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerListener;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerListener.ListenerStep;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.root.view.VideoPlayer.TimedTextCue;
import com.welvelia.android.tv.root.view.SurfaceListener;
import com.welvelia.android.tv.root.view.VideoView;
import com.welvelia.android.tv.root.view.VideoView.ViewMode;
import com.welvelia.android.tv.root.view.ViewException;
import com.welvelia.android.tv.service.ConfigProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PIPService extends Service {

    /*== LOG =================================================================*/
    private static final Logger                 LOG                     = LoggerFactory.getLogger(PIPService.class);

    /*== MEMBRE ==============================================================*/
    private static boolean                      pipActive               = false;

    /* Internes */
    private Handler                             handler                 = new Handler();
    /**
     * Static so that isRunning works without an instance. It is set to RUN in onCreate, to
     * STOPPING when shutdown or restoreApp begins, and to STOP in onDestroy.
     */
    private static PipState                     state                   = PipState.STOP;
    /**
     * Read once when the class loads. Below API 23, a drag moves the inner content view inside a
     * window stretched to the whole display, instead of moving the window itself (see
     * pipListener).
     */
    private static final boolean                isPreMarshmallow        = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

    /* Vue */
    private ViewGroup                           container;
    /**
     * First child of container and root of the inflated picture_in_picture layout. During a
     * pre-Marshmallow drag its margins and size carry the PIP rectangle.
     */
    private ViewGroup                           contentView;
    private ViewGroup                           topBar;
    /**
     * Overlay window parameters. Outside a pre-Marshmallow drag, x, y, width and height are the
     * PIP rectangle in screen pixels.
     */
    private WindowManager.LayoutParams          layoutParams;
    private FrameLayout.LayoutParams            contentLayoutParams;
    private WindowManager                       windowManager;
    /**
     * Shared VideoView taken from the playback service and attached into this window. release() is
     * called on it only when shutdown receives true.
     */
    private VideoView                           playerController;
    private PipTouchHandler                     pipHandler;
    private View                                progressView;
    /**
     * Its alpha follows hold progress from 0 to 1 while a long press builds up, and it is reset to
     * 0 on release and at gesture start and end.
     */
    private ViewGroup                           touchOverlay;

    // controles
    private ImageView                           moveButton;
    private ImageView                           restoreButton;
    private ImageView                           closeButton;
    private ImageView                           playPauseButton;
    private ImageView                           muteButton;

    /* Buffers de route */
    private String                              viewKey                 = null;
    /**
     * Extras of the route to reopen. restoreApp merges them into the navigation bundle.
     */
    private Bundle                              viewExtras;

    /**
     * Local record of the mute state, because the music stream mute is only set and never read
     * back. onDestroy unmutes whatever this says.
     */
    private boolean                             muted                   = false;
    private AudioManager                        audioManager;
    private TelephonyManager                    telephonyManager;

    /*== ACCESSEURS ==========================================================*/
    /**
     * Action d'arrêt effectif à partir d'une autre activité
     *
     * @param context
     */
    public static void requestStop(final Context context) {
        // onStartCommand only tests whether this extra is present. No viewKey is sent, so the stop
        // branch sets viewKey to null. If the service is not running, startService creates it
        // first, which means onCreate runs before the stop.
        final Intent intent = new Intent(context, PIPService.class);
        intent.putExtra("stop_request", "stop_request");
        context.startService(intent);
    }

    /**
     * Action de fermeture à partir d'une autre activité
     *
     * @param context
     */
    public static void requestClose(final Context context) {
        // Unlike requestStop, this path releases the shared player through shutdown(true).
        final Intent intent = new Intent(context, PIPService.class);
        intent.putExtra("close_request", "close_request");
        context.startService(intent);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // arret de la vue
        if ((intent != null) && intent.hasExtra("stop_request")) {
            // A stop ends the service but leaves the player unreleased, because shutdown is called
            // with false.
            this.viewKey = intent.getStringExtra("viewKey");
            this.shutdown(false);
        } else if ((intent != null) && intent.hasExtra("close_request")) {
            this.shutdown(true);
        } else {
            // récupération de la clé de la route cible
            if ((intent != null) && intent.hasExtra("viewKey")) {
                // Start path: restoreApp navigates back to this route key. Without a key,
                // restoreApp rebinds the activity instead.
                this.viewKey = intent.getStringExtra("viewKey");
            } else {
                this.viewKey = null;
            }

            // récupération des paramètres associés
            if ((intent != null) && intent.hasExtra("viewExtras")) {
                // Read as a Bundle. restoreApp later merges it into the route extras.
                this.viewExtras = intent.getParcelableExtra("viewExtras");

                if (this.viewKey != null
                        && (this.viewKey.equalsIgnoreCase("/mediaplayer")
                        || !this.viewKey.equalsIgnoreCase("/live"))) {
                }
            } else {
                this.viewExtras = null;
            }

            // si paramètres associés au placement du PIP, on les appliques tout
            // de suite, sinon on applique le rectangle par défaut connu en
            // mémoire le cas échéant.
            if ((intent != null)
                    && (intent.hasExtra("pip_position_x") && intent.hasExtra("pip_position_y")
                    && intent.hasExtra("pip_width") && intent
                    .hasExtra("pip_height"))) {
                // All four bounds must be present, and any that are absent read as 0.
                // PipLauncher.start always sends all four.
                this.viewExtras = intent.getParcelableExtra("viewExtras");

                // setBounds takes the aspect ratio as width / height; for example, 640 by 360
                // gives a scale of about 1.78, which later default rectangles reuse.
                this.pipHandler.setBounds(intent.getIntExtra("pip_position_x", 0),
                        intent.getIntExtra("pip_position_y", 0),
                        intent.getIntExtra("pip_width", 0),
                        intent.getIntExtra("pip_height", 0));
            } else {
                this.viewExtras = null;
                // Without bounds, restoreLayout recomputes the default rectangle from the scale
                // kept by the last setBounds.
                this.pipHandler.restoreLayout();
            }
        }

        // The null checks above cover a system restart, because the default sticky start mode
        // redelivers a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Initialisation
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        // RUN is set before the window is built, so isRunning is already true if a later step
        // fails and shutdown runs.
        super.onCreate();
        // marqueur de démarrage
        this.setState(PipState.RUN);
        PIPService.setPipActive(true);

        // manager
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        // Instanciation du controleur
        this.pipHandler = new PipTouchHandler(this);
        this.pipHandler.setListener(this.pipListener);
        // The real display size becomes the handler's origin. setBounds passes it to the layout
        // helper, and pre-Marshmallow drags use it as the size of the full-screen window.
        this.pipHandler.updateFromDisplay(this.windowManager);

        // Instanciation de la vue
        this.container = new FrameLayout(this);
        // Every touch on the overlay goes to PipTouchHandler, which reports gestures back through
        // pipListener.
        this.container.setOnTouchListener(this.pipHandler);

        // capture d'écran interdite si la configuration ne l'autorise pas
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

        // FLAG_SECURE blocks screenshots and display of the window on non-secure outputs, unless
        // the app context reports debug enabled.
        if (!((ConfigProvider) this.getApplication()).getServiceProvider()
                .getAppContext().isDebugEnabled()) {
            flags |= WindowManager.LayoutParams.FLAG_SECURE;
        }

        // Instanciation de la vue
        this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                flags,
                PixelFormat.TRANSLUCENT);
        final WindowManager.LayoutParams layoutParams = this.layoutParams;
        // Top-left gravity makes layoutParams.x and y absolute screen offsets, which
        // onBoundsChanged writes directly.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Adding a TYPE_SYSTEM_ALERT window needs the overlay permission that PipLauncher.start
        // checks before starting the service.
        windowManager.addView(this.container, this.layoutParams);

        // Intégration de la disposition graphique
        LayoutInflater.from(this).inflate(R.layout.picture_in_picture, this.container, true);
        // The inflated root is the container's only child at this point, so index 0 is that root.
        this.contentView = (ViewGroup) this.container.getChildAt(0);
        this.contentLayoutParams = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();

        // Intégration du lecteur avec le canal d'origine
        final FrameLayout pipVideoContainer = (FrameLayout) this.container.findViewById(R.id.pip_surface_container);
        // This is the same VideoView the full-screen player uses, so attaching it here moves the
        // running playback into the PIP.
        playerController = (VideoView) ((ConfigProvider) this.getApplication()).getServiceProvider().getPlaybackService().getPayload();
        playerController.attachTo(pipVideoContainer);

        // If the player cannot be reached, the service stops at once, before the buttons and the
        // phone listener are set up. telephonyManager is then still null, and the RuntimeException
        // catch in onDestroy covers that call.
        try {
            playerController.getPlayer().setListener(playerListener);
        } catch (final ViewException e) {
            shutdown(true);
            return;
        }
        // A destroyed surface ends the service and releases the player (see playerStateListener).
        playerController.setSizeListener(this.playerStateListener);

        final FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The texture view fills the PIP surface container, so it follows every resize of the
        // window.
        playerController.getTextureView().setLayoutParams(layoutParams2);

        // recherche des vues
        this.topBar = (ViewGroup) this.container.findViewById(R.id.pip_top_bar);
        this.moveButton = (ImageView) this.container.findViewById(R.id.pip_move_btn);
        this.restoreButton = (ImageView) this.container.findViewById(R.id.pip_restore_btn);
        this.closeButton = (ImageView) this.container.findViewById(R.id.pip_close_btn);
        this.playPauseButton = (ImageView) this.container.findViewById(R.id.pip_play_pause_btn);
        this.muteButton = (ImageView) this.container.findViewById(R.id.pip_mute_btn);
        this.touchOverlay = (ViewGroup) this.container.findViewById(R.id.pip_touch_overlay);

        // écouteurs des boutons
        this.moveButton.setOnClickListener(this.buttonClickListener);

        this.restoreButton.setOnClickListener(this.buttonClickListener);

        this.closeButton.setOnClickListener(this.buttonClickListener);

        this.playPauseButton.setOnClickListener(this.buttonClickListener);

        this.muteButton.setOnClickListener(this.buttonClickListener);

        this.progressView = this.container.findViewById(R.id.pip_center_progress);

        // demarrage de la lecture
        this.resumePlayback();

        // affichage des controles
        this.setControlsVisible(true);
        // timer pour ne pas afficher trop longtemps
        this.handler.postDelayed(this.hideControlsTask, 3000);

        // Écouteur l'arrêt temporaire de la lecture suite à un appel
        this.telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only the call state is watched: going off-hook pauses playback through phoneListener.
        // onDestroy unregisters it with LISTEN_NONE.
        this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A start-only service; binding returns null.
        return null;
    }

    /**
     * Arrêt du service, avec libération du lecteur si demandé
     *
     * @param alerter
     */
    private void shutdown(final boolean alerter) {
        // STOPPING is set first so isRunning turns false at once, before onDestroy later sets
        // STOP.
        this.setState(PipState.STOPPING);
        if (alerter) {
            // The shared player is released only when alerter is true. With false, the VideoView
            // keeps playing for whatever view takes it next.
            this.playerController.release();
        }
        super.stopSelf();
    }

    /**
     * Retour vers l'application puis arrêt du service
     */
    private void restoreApp() {
        // The touch listener is removed so that no further gesture can start a second restore or a
        // close while the app comes back.
        this.setState(PipState.STOPPING);
        this.container.setOnTouchListener(null);
        // Playback is resumed first, so the restored view continues a running stream.
        this.resumePlayback();

        // paramètres de la route à restaurer
        final Bundle extras = new Bundle();
        // Route extras are added after these two flags, so a key of the same name in viewExtras
        // overrides them.
        extras.putBoolean("lockScreen", true);
        extras.putBoolean("view_loaded_from_pip", true);

        if (this.viewExtras != null) {
            extras.putAll(this.viewExtras);
        }

        // With no route key, the activity is rebound with a null activity and the player is
        // released. With a key, the view mode becomes PIPTOUCH_TO_PIP, the navigator opens the
        // route, and the player is kept for it.
        if (this.viewKey == null) {
            ((SFRTvApplication) this.getApplication()).bindActivity((Activity) null, extras);
            this.shutdown(true);
        } else {
            ((VideoView) ((ConfigProvider) this.getApplication()).getServiceProvider().getPlaybackService().getPayload()).setViewMode(ViewMode.PIPTOUCH_TO_PIP);
            ((SFRTvApplication) this.getApplication()).getNavigator().navigate(this.viewKey, extras);
            this.shutdown(false);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Service#onConfigurationChanged(android.content.res.Configuration
     * )
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        ((VideoView) ((ConfigProvider) this.getApplication()).getServiceProvider().getPlaybackService().getPayload()).setViewMode(ViewMode.PIP_TO_PIP);

        // Orientation and display size are refreshed first, then restoreLayout resets the PIP to
        // its default rectangle for the stored scale.
        this.pipHandler.refreshOrientation();
        this.pipHandler.updateFromDisplay(this.windowManager);
        this.pipHandler.restoreLayout();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        this.setState(PipState.STOP);

        try {
            // removeView throws if the container was never added or is already removed. The
            // exception is swallowed so that teardown continues.
            this.windowManager.removeView(this.container);
        } catch (final RuntimeException e) {
            // déjà libéré ?
        }

        // The music stream is unmuted on every exit, so a mute set from the PIP does not outlive
        // the service.
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

        // arret écouteur télephone
        try {
            // Wrapped in a try because telephonyManager stays null when onCreate returned early.
            this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
        } catch (final RuntimeException e) {
        }

        try {
            super.onDestroy();
        } catch (final RuntimeException e) {
        }
    }

    /**
     * Masquage automatique des contrôles
     */
    private Runnable hideControlsTask = new Runnable() {

        @Override
        public void run() {
            // Posted 3 seconds after onCreate. setControlsVisible(true) cancels it while it is
            // still pending.
            PIPService.this.setControlsVisible(false);
        }
    };

    /**
     * Receives gesture and layout callbacks from PipTouchHandler and its layout helper. animating
     * and animationState are kept here because onStopped needs both.
     */
    private final PipListener pipListener = new PipListener() {

        // Set only before Marshmallow, from onStarted until onStopped. While it is true, new
        // bounds go to the content view instead of the window.
        private boolean animating = false;
        // Last AnimationState reported by onStateChanged; it is UNDEF until the first report.
        AnimationState  animationState = AnimationState.UNDEF;

        @Override
        public void onStarted() {

            // Any hold feedback left from the press is cleared when a drag starts.
            PIPService.this.touchOverlay.setAlpha(0.f);

            // uniquement avant Marshmallow
            if(isPreMarshmallow) {
                // The window grows to the whole display at 0,0, and the content is shifted by the
                // old window position so that it stays in place on screen. Example: a window at
                // 100,200 gives content margins of 100,200 and a window of origin X by origin Y at
                // 0,0.
                animating = true;
                // report de la position de la fenêtre dans le conteneur
                (PIPService.this.contentLayoutParams).leftMargin = PIPService.this.layoutParams.x;

                (PIPService.this.contentLayoutParams).topMargin = PIPService.this.layoutParams.y;

                PIPService.this.contentView.requestLayout();
                PIPService.this.layoutParams.x = 0;
            PIPService.this.layoutParams.y = 0;

                PIPService.this.layoutParams.width = PIPService.this.pipHandler.getOriginX();
                PIPService.this.layoutParams.height = PIPService.this.pipHandler.getOriginY();

                PIPService.this.windowManager.updateViewLayout(PIPService.this.container,
                        PIPService.this.layoutParams);
            }
        }

        @Override
        public void onSingleTap() {
            // A single tap shows or hides the controls without restarting the hide timer.
            PIPService.this.toggleControls();
        }

        /**
         * Lancer la relance de l'application principale
         */
        @Override
        public void onDoubleTap() {
            // A double tap returns to the full application.
            PIPService.this.restoreApp();
        }

        /**
         * Progression de l'appui long
         */
        @Override
        public void onHoldProgress(final int progress) {
            // Past 50 (half of the one-second hold) the controls are hidden. The overlay alpha
            // follows progress, so 70 gives 0.7.
            if (progress > 50) {
                PIPService.this.setControlsVisible(false);
            }
            PIPService.this.touchOverlay.setAlpha(progress / 100f);
        }

        /**
         * Relachement du point par l'utilisateur
         */
        @Override
        public void onRelease() {
            // Called when a press ends, and when a move leaves the PIP during the hold.
            PIPService.this.touchOverlay.setAlpha(0.f);
        }

        /**
         * Déplacement réalisé
         */
        @Override
        public void onBoundsChanged(final int leftMargin, final int topMargin, final int width, final int height, final float scale) {
            // During a pre-Marshmallow drag only the content view moves inside the full-screen
            // window. Otherwise the window itself takes the rectangle, and the content margins go
            // back to 0 so the content sits at the window's corner.
            if(isPreMarshmallow && animating) {
                // animation par ContainerLayout
                (PIPService.this.contentLayoutParams).leftMargin = leftMargin;
                (PIPService.this.contentLayoutParams).topMargin = topMargin;
                (PIPService.this.contentLayoutParams).width = width;
                (PIPService.this.contentLayoutParams).height = height;

                PIPService.this.contentView.requestLayout();
            } else {
                PIPService.this.layoutParams.x = leftMargin;
                PIPService.this.layoutParams.y = topMargin;

                PIPService.this.layoutParams.width = width;
                PIPService.this.layoutParams.height = height;

                // Annulation des modifs intermédiaires du layout pour raccrocher
                // proprement le PIP.
                (PIPService.this.contentLayoutParams).leftMargin = 0;
                (PIPService.this.contentLayoutParams).topMargin = 0;

                PIPService.this.windowManager.updateViewLayout(PIPService.this.container, PIPService.this.layoutParams);
            }
        }

        @Override
        public void onStateChanged(final Object extras) {
            // Only AnimationState values are handled. IDLE_MAIN restores the app, IDLE_OUT closes
            // and releases the player, and any other state is only recorded for onStopped.
            if (extras instanceof AnimationState) {
                animationState = (AnimationState) extras;
                switch (animationState) {
                    // Cas de libération du PIP avec récupération de la
                    // main
                    case IDLE_MAIN:
                        PIPService.this.restoreApp();
                        break;
                    // Cas de fermeture du PIP
                    case IDLE_OUT:
                        PIPService.this.shutdown(true);
                        break;
                }
            }
        }

        /**
         * Fin de geste
         */
        @Override
        public void onStopped() {
            // Every gesture end toggles the controls and clears the hold overlay.
            PIPService.this.toggleControls();

            PIPService.this.touchOverlay.setAlpha(0.f);

            // IDLE_MAIN and IDLE_OUT are left alone, because onStateChanged has already started
            // stopping the service.
            switch (animationState) {
                case IDLE_MAIN:
                case IDLE_OUT:
                    // pas de manipulation avant destruction
                    break;
                // Pre-Marshmallow only: the content's final margins and size are copied back to
                // the window, and the margins are zeroed. This shrinks the window to the PIP
                // rectangle and undoes the full-screen setup made in onStarted.
                default:
                    // uniquement avant Marshmallow
                    if(!isPreMarshmallow)
                        break;
                    PIPService.this.layoutParams.x = (PIPService.this.contentLayoutParams).leftMargin;
            PIPService.this.layoutParams.y = (PIPService.this.contentLayoutParams).topMargin;

                    PIPService.this.layoutParams.width = (PIPService.this.contentLayoutParams).width;
                    PIPService.this.layoutParams.height = (PIPService.this.contentLayoutParams).height;

                    // Annulation des modifs intermédiaires du layout pour raccrocher
                    // proprement le PIP.
                    (PIPService.this.contentLayoutParams).leftMargin = 0;
                    (PIPService.this.contentLayoutParams).topMargin = 0;

                    PIPService.this.windowManager.updateViewLayout(PIPService.this.container, PIPService.this.layoutParams);
                    animating = false;
            }
        }
    };

    /**
     * Gestion des innterruptions en cours de PIP
     */
    private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {
            // Off-hook, meaning a call is answered or dialled, pauses with the same
            // requiredPermissions() call that pausePlayback uses and shows the play icon. No state
            // resumes playback afterwards.
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // pause de la lecture pendant un appel
                    try {
                        PIPService.this.playerController.getPlayer().requiredPermissions();
                        PIPService.this.playPauseButton.setImageResource(R.drawable.picto_play);
                    } catch (final ViewException e) {
                        // lecteur indisponible
                    }
                    break;
            }
        }
    };

    /**
     * Abonnement aux évènements du player
     */
    private final PlayerListener playerListener = new PlayerListener() {

        @Override
        public void onVideoSizeChanged(final int width, final int height) {
            // A width of 0 means no frame yet. Any other size means video is showing, so the
            // progress view is hidden through onFinished.
            if(width == 0) {
                return;
            }
            onFinished();
        }

        @Override
        public void onSubtitle(final TimedTextCue text) {
            //
        }

        @Override
        public void onStart() {
            // The progress view is shown when the player starts loading.
            PIPService.this.showProgress();
        }

        @Override
        public void onFinished() {
            PIPService.this.hideProgress();
        }

        @Override
        public void onError(final SFRStream stream, final Exception ex) {
            // On error, resumePlayback calls play() unless the player already reports PLAY.
            PIPService.this.resumePlayback();
        }

        @Override
        public void onStreamChanged(final SFRStream stream) {
            // A new stream counts as loaded, so the progress view is hidden.
            PIPService.this.hideProgress();
        }

        @Override
        public void onStep(final ListenerStep step) {

        }
    };

    private SurfaceListener playerStateListener = new SurfaceListener() {

        @Override
        public void onSurfaceSizeChanged(final int width, final int height) {

        }

        @Override
        public void onSurfaceDestroyed() {
            // Without a surface the PIP cannot show video, so the service stops and releases the
            // player.
            PIPService.this.shutdown(true);
        }

        @Override
        public void onSurfaceAvailable() {

        }
    };

    /**
     * Ecouteurs
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // Buttons are matched by identity against the stored views. The move button does
            // nothing on click, because moving is done by touch.
            if (v == PIPService.this.moveButton) {
                // nothing
            } else if (v == PIPService.this.restoreButton) {
                // pipActive is cleared before the service is left, and the controls are hidden
                // afterwards.
                PIPService.setPipActive(false);
                PIPService.this.restoreApp();
                PIPService.this.setControlsVisible(false);
            } else if (v == PIPService.this.closeButton) {
                PIPService.setPipActive(false);
                PIPService.this.shutdown(true);
                PIPService.this.setControlsVisible(false);
            } else if (v == PIPService.this.playPauseButton) {
                try {
                    // onHide() is read as the current player state: PLAY pauses, and any other
                    // state resumes and hides the controls.
                    if (PIPService.this.playerController
                            .getPlayer().onHide() == PlayerState.PLAY) {
                        PIPService.this.pausePlayback();
                    } else {
                        PIPService.this.resumePlayback();
                        PIPService.this.setControlsVisible(false);
                    }
                } catch (final ViewException e) {
                    // lecteur indisponible
                }
            } else if (v == PIPService.this.muteButton) {
                // Each click flips the stream mute together with the icon. Controls hide only
                // after an unmute.
                if (PIPService.this.muted) {
                    PIPService.this.muteButton.setImageResource(R.drawable.media_controller_volume);
                    PIPService.this.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

                    PIPService.this.muted = false;
                    PIPService.this.setControlsVisible(false);

                } else {
                    PIPService.this.muteButton.setImageResource(R.drawable.media_controller_volume_mute);
                    PIPService.this.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

                    PIPService.this.muted = true;
                }
            }
        }
    };

    /**
     * @param newState
     */
    public void setState(final PipState newState) {
        // Writes the static field, so the state is shared by every instance and by isRunning.
        state = newState;
    }

    /**
     * @return true si le service est en cours d'exécution
     */
    public static boolean isRunning() {
        // Only RUN counts, so a service that is STOPPING already reports false.
        return state == PipState.RUN;
    }

    /**
     * Affichage de la loupe de progression au démarrage
     */
    private void showProgress() {
        this.progressView.setVisibility(View.VISIBLE);
        // Keeps the progress view above the video within its parent.
        this.progressView.bringToFront();
    }

    /**
     * Arret de la loupe de progression
     */
    private void hideProgress() {
        this.progressView.setVisibility(View.GONE);
    }

    /**
     * Arret de la lecture.
     */
    private void pausePlayback() {
        try {
            // A player already in PAUSE is left as it is. Any other state gets
            // requiredPermissions(), the call this class uses to pause, and the play icon is shown
            // in every case that does not throw.
            switch (this.playerController.getPlayer().onHide()) {
                case PAUSE:
                    // do nothing
                    break;
                default:
                    this.playerController.getPlayer().requiredPermissions();
            }
            this.playPauseButton.setImageResource(R.drawable.picto_play);
        } catch (final ViewException e1) {
            // do nothing
        }

    }

    /**
     * Reprise de la lecture.
     */
    private void resumePlayback() {
        try {
            // Mirrors pausePlayback: play() is called unless the state is already PLAY, and then
            // the pause icon is shown.
            switch (this.playerController.getPlayer().onHide()) {
                case PLAY:
                    // do nothing
                    break;
                default:
                    this.playerController.getPlayer().play();
            }
            this.playPauseButton.setImageResource(R.drawable.picto_pause);
        } catch (final ViewException e1) {
            // do nothing
        }

    }

    /**
     * Affichage des controles
     *
     * @param visible
     */
    private void setControlsVisible(final boolean visible) {
        // cancel any running task
        if (visible) {
            // Showing cancels a pending hide. Nothing is re-posted here, so the only automatic
            // hide is the one posted by onCreate.
            this.handler.removeCallbacks(this.hideControlsTask);

            this.topBar.setVisibility(View.VISIBLE);
            this.playPauseButton.setVisibility(View.VISIBLE);
            this.muteButton.setVisibility(View.VISIBLE);
        } else {
            this.topBar.setVisibility(View.GONE);
            this.playPauseButton.setVisibility(View.GONE);
            this.muteButton.setVisibility(View.GONE);
        }

    }

    /**
     * Bascule de la visibilité des controles
     */
    private void toggleControls() {
        // The top bar's visibility stands for all three controls.
        if (this.topBar.getVisibility() == View.VISIBLE) {
            this.topBar.setVisibility(View.GONE);
            this.playPauseButton.setVisibility(View.GONE);
            this.muteButton.setVisibility(View.GONE);

        } else {
            this.topBar.setVisibility(View.VISIBLE);
            this.playPauseButton.setVisibility(View.VISIBLE);
            this.muteButton.setVisibility(View.VISIBLE);


        }
    }

    /**
     * Marque le PIP comme actif ou non
     *
     * @param pipActive
     */
    public static void setPipActive(final boolean pipActive) {
        // Static flag, written here and by the restore and close buttons.
        PIPService.pipActive = pipActive;
    }

    /**
     * Classe interne dédiée au lancement du PIP
     */
    public static class PipLauncher {

        /**
         * Lancement PIP en provenance d'une activité quelconque directement
         * greffée à la vue sous-jacente. Les paramètres associés à la route
         * cible peuvent être injectés le cas échéant. La route PIP est
         * également stockée pour être restorée à l'issue de la lecture PIP.
         *
         * @param activity      contexte d'appel
         * @param xPx           position du PIP en x
         * @param yPx           position du PIP en y
         * @param widthPx       position du PIP en width
         * @param heightPx      position du PIP en height
         * @param callerKey     route PIP
         * @param callerExtras  paramètres PIP
         * @throws PipException si l'état du lecteur ou la permission ne permettent pas le lancement du service.
         * @return true si le service a bien été démarré
         */
        public static boolean start(final Activity activity,
                                    final int xPx,
                                    final int yPx,
                                    final int widthPx,
                                    final int heightPx,
                                    final String callerKey,
                                    final Bundle callerExtras) throws PipException {

            // Report associé au lancement PIP
            ((ConfigProvider) activity.getApplication())
                    .getServiceProvider().getEventDispatcher()
                    .trackEvent(Report
                            .builder()
                            .setType(ReportType.VIEW)
                            .setKey(ReportKey.VIEW_PIP)
                            .build());

            // vérification de la permission d'affichage en superposition
            if (OverlayPermissions
                    .canDrawOverlays(activity)) {

                // on regarde l'intégrité du lecteur avant le lancement
                final VideoView playerController = (VideoView) (((ConfigProvider) activity
                        .getApplication()).getServiceProvider()
                        .getPlaybackService().getPayload());

                // verifie l'état du player courant
                try {
                    final VideoPlayer selectedPlayer = playerController.getPlayer();
                    // A player reporting IDLE cannot go into PIP, so BAD_PLAYER_STATE is thrown.
                    switch (selectedPlayer.onHide()) {
                        case IDLE:
                            throw new PipException(PipStartError.BAD_PLAYER_STATE, null);
                    }

                    // flux exclus du PIP
                    if (selectedPlayer instanceof StreamPlayer) {
                        // A stream whose token contains the given text is refused as well. A null
                        // stream passes this check.
                        final SFRStream stream = ((StreamPlayer) selectedPlayer).getStream();
                        if (stream != null
                                && stream.getToken().contains("example-partner-cdn")) {
                            throw new PipException(PipStartError.BAD_PLAYER_STATE, null);
                        }
                    }
                } catch (final ViewException e1) {
                    // ERROR, on sort en erreur
                    throw new PipException(PipStartError.BAD_PLAYER_STATE, e1);
                }

                // The route and the rectangle travel in the intent. onCreate, then onStartCommand,
                // apply them on the service side.
                final Intent intent = new Intent(activity, PIPService.class);
                intent.putExtra("viewKey", callerKey);
                intent.putExtra("viewExtras", callerExtras);

                intent.putExtra("pip_position_x", xPx);
                intent.putExtra("pip_position_y", yPx);
                intent.putExtra("pip_width", widthPx);
                intent.putExtra("pip_height", heightPx);
                activity.startService(intent);

                // startService returns before the service is created, so the view mode is set
                // before onCreate attaches the player.
                playerController.setViewMode(ViewMode.VIEW_TO_PIP);

                return true;
            } else {
                // Without permission, a request is made and the method returns false. A
                // PermissionDisabledException becomes NO_PERMISSION_FOR_PIP.
                try {
                    // demande de permission
                    OverlayPermissions.requestOverlayPermission((SFRTvApplication) activity
                            .getApplication());
                } catch (final PermissionDisabledException e) {
                    throw new PipException(PipStartError.NO_PERMISSION_FOR_PIP, e);
                }
            }
            return false;
        }

        /*== CLASSE INTERNE ==================================================*/
        public enum PipStartError {
            NOT_SUPPORTED,
            BAD_PLAYER_STATE,
            NO_PERMISSION_FOR_PIP
        }

        /**
         * Exception levée lorsque le PIP ne peut pas être lancé.
         */
        public static final class PipException extends Exception {

            /*== MEMBRE ======================================================*/
            private PipStartError errorCode;

            /*== CONSTRUCTEURS ===============================================*/
            public PipException(final PipStartError errorCode, final Exception source) {
                // The enum name becomes the exception message, so getMessage() returns, for
                // example, BAD_PLAYER_STATE.
                super(errorCode.name(), source);
                this.errorCode = errorCode;
            }

            /*== ACCESSEURS ==================================================*/
            public PipStartError getErrorType() {
                return this.errorCode;
            }
        }
    }

    /*== CLASSE INTERNE ======================================================*/
    public enum PipState {
        STOP,
        STOPPING,
        RUN
    }
}
