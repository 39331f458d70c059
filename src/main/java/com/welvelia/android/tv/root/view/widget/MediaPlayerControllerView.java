/*
 * Builds and drives the touch overlay drawn over a video player: top, center, bottom and left
 * panels, an options panel, an error layer, subtitles and a gesture progress layer, all inflated
 * from one layout in the constructor. Playback facts come in through a MediaAdapter, which falls
 * back to the inert EMPTY adapter when none is set. User actions go back out through the same
 * adapter as seeks, play and pause, media actions, volume and zoom. The Handler runs three loops:
 * a 1 s progress refresh, a 1 s media-info refresh and a playback-end check that starts after 5 s,
 * plus a 4 s auto-hide of the controls. Every show or hide of the controls passes through
 * setMediaControlsVisibility, where an open left menu, an active cast session or an idle player
 * can override the requested mode, while an integer bar type from 0 to 4 picks the bottom bar and
 * is read by several methods.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.ad.AdMetadata;
import com.welvelia.android.tv.model.ad.AdTiming;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.report.PlaybackAnalytics;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.helpers.ModeStore;
import com.welvelia.android.tv.root.helpers.ScreenBrightnessHelper;
import com.welvelia.android.tv.root.view.VideoPlayer;
import com.welvelia.android.tv.root.view.screen.Overlay;
import com.welvelia.android.tv.root.view.widget.media.MediaGestureHandler;
import com.welvelia.android.tv.root.view.widget.media.MediaGestureProgressLayer;
import com.welvelia.android.tv.root.view.widget.media.MediaOptionsPanelView;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.util.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * UI Controller
 */
public class MediaPlayerControllerView extends FrameLayout {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger( MediaPlayerControllerView.class );

    /**
     * Static, so each new instance overwrites the layer of any earlier one. It is kept static
     * because the static AnimationHelper.fadeView also calls scheduleHide on it when asked to fade
     * a view that is not visible.
     */
    private static MediaGestureProgressLayer progressLayer;
    /**
     * Last nonzero measured width of the seek track (container width minus padding on both sides),
     * shared by all instances. It is cached so the seek marker can still be placed when the
     * container reports a width of zero.
     */
    private static int seekBarWidth = 0;

    /**
     * Handler used to run scheduled tasks
     */
    private final Handler handler = new Handler();

    // Config
    private boolean showQoS = false;
    /**
     * Selects the bottom bar: 0 a plain progress bar (also any unknown value in setBarType), 1 a
     * seek bar, 2 the restart seek bar, 3 the OTG seek bar, 4 no bar with the time indicators
     * hidden. setBarType, setBarMax, updateProgressBar, getBarProgress and checkPlaybackEnd all
     * switch on it.
     */
    private int barType = 0;
    /**
     * Top-right button mode read from the layout attribute. setTopRightGenericButtonType shows the
     * button for 1 and 2 and hides it for other values, while the click handler and the top-panel
     * corner touch send ORIENTATION for 1 and CLOSE for anything else.
     */
    private int topRightButtonType = 0;

    /**
     * View elements
     */
    private SFRTvApplication app;
    private ViewGroup rootPanel;
    private ViewGroup topPanel;
    private ViewGroup centerPanel;
    private ViewGroup progressBars;
    private ViewGroup bottomPanel;

    private ViewGroup leftPanel;
    private ViewGroup leftPanelContainer;
    private View errorLayer;
    private TextView errorText;
    private SFRTextView subtitleLayer;
    private MediaRouteButton mediaRouteButton;
    private ImageView pipButton;
    private ImageView menuOpenButton;
    private ImageView topRightGenericButton;
    private ImageButton qualityButton;
    private SFRTextView qualityInfo;
    private ImageButton audioButton;
    private ImageButton subtitleButton;
    private MediaOptionsPanelView optionsPanel;
    private ImageView mediaControlButton;
    private ProgressBar loadingProgress;

    private SeekBar bottomSeekBar;
    private ProgressBar bottomProgressBar;
    private TvRestartSeekBar restartSeekBar;
    private TvOtgSeekBar otgSeekBar;

    private TextView currentIndicator;
    private TextView startIndicator;
    private TextView endIndicator;
    private NotificationPanel notificationPanel;

    /**
     * Animated state of the overlay. setMediaPlayerAnimation sets it to SHOWN on every show, to
     * HIDING when a hide animation starts, and to HIDE when the bottom panel's slide ends;
     * isControlsShown reads it.
     */
    private Overlay.ViewState overlayVisibility = Overlay.ViewState.SHOWN;
    private boolean overlayDismissable = false;

    private VideoCastManager castManager;

    /**
     * Every cast availability or connection change re-runs updateCastState, which shows or removes
     * the route button and hides or restores the picture-in-picture and option buttons.
     */
    private VideoCastConsumerImpl castConsumer = new VideoCastConsumerImpl() {

        @Override
        public void onCastAvailabilityChanged( boolean castPresent ) {
            updateCastState();
        }

        @Override
        public void onConnected() {
            updateCastState();
        }

        @Override
        public void onDisconnected() {
            updateCastState();
        }

    };

    private ScreenBrightnessHelper brightnessHelper;

    private MediaAdapter mediaAdapter;
    private MediaController mediaController;

    private MediaGestureHandler gestureController;

    private LeftMenuAdapter leftMenuAdapter;

    /**
     * Reads the three styled attributes before inflating, because initViews uses barType and
     * topRightButtonType to pick the visible bar and the top-right button.
     */
    public MediaPlayerControllerView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        final TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.MediaPlayerControllerView, 0, 0 );

        try {
            this.showQoS = a.getBoolean( R.styleable.MediaPlayerControllerView_showQoS, false );
            this.barType = a.getInteger( R.styleable.MediaPlayerControllerView_barType, 0 );
            this.topRightButtonType = a.getInteger( R.styleable.MediaPlayerControllerView_topRightGenericButton, 0 );
        }
        finally {
            // The TypedArray must be recycled even when reading an attribute throws, hence the
            // finally block.
            a.recycle();
        }

        initViews();
    }

    /**
     * Order matters here: each view is looked up before a method that touches it runs. setBarType
     * needs the four bars and the indicators, and updateCastState needs the gesture handler and
     * option buttons. The final setLeftMenuOpen(false) needs the panels, the progress layer and
     * the gesture handler, and it also shows the controls before scheduleHide starts the first 4 s
     * window.
     */
    private void initViews() {

        // Root View
        inflate( getContext(), R.layout.tv_mediaplayer_generic_overlay, this );

        this.progressBars = (ViewGroup) findViewById( R.id.overlay_progress_bars );

        this.currentIndicator = (TextView) findViewById( R.id.progress_current_indicator );
        this.startIndicator = (TextView) findViewById( R.id.progress_start_indicator );
        this.endIndicator = (TextView) findViewById( R.id.progress_end_indicator );

        // SeekBars
        this.bottomSeekBar = (SeekBar) findViewById( R.id.overlay_bottom_seekbar );
        // The plain seek bar and the OTG bar share one listener, so both show the same seek
        // preview and both seek on release.
        this.bottomSeekBar.setOnSeekBarChangeListener( this.seekBarListener );

        this.bottomProgressBar = (ProgressBar) findViewById( R.id.overlay_bottom_progressbar );

        this.restartSeekBar = (TvRestartSeekBar) findViewById( R.id.overlay_bottom_restart_seekbar );
        // The restart bar has its own listener type that reports a start offset, so its preview
        // distance is measured from that offset rather than from where the drag began.
        this.restartSeekBar.setTvRestartSeekBarListener( this.restartSeekBarListener );

        this.otgSeekBar = (TvOtgSeekBar) findViewById( R.id.overlay_bottom_otg_seekbar );
        this.otgSeekBar.setOnSeekBarChangeListener( this.seekBarListener );

        // Left Panel
        this.menuOpenButton = (ImageView) findViewById( R.id.overlay_menu_open_action );
        // No left menu adapter can be set yet during construction, so getLeftMenuAdapter returns
        // ENABLED here and the click listener is attached; the else branch only loads a static
        // icon.
        if ( this.getLeftMenuAdapter().isAvailable() ) {
            this.menuOpenButton.setOnClickListener( this.clickListener );
        }
        else {
            ImageLoader.getInstance( getContext() ).loadResource( R.drawable.btn_miniguide_small ).into( this.menuOpenButton );
        }

        // Options Panel
        this.optionsPanel = (MediaOptionsPanelView) findViewById( R.id.options_panel );
        // The options panel starts hidden; the quality, audio and subtitle buttons open it later.
        this.optionsPanel.hide();

        this.qualityButton = (ImageButton) findViewById( R.id.overlay_options_media_quality_action );
        this.qualityButton.setOnClickListener( this.clickListener );
        this.qualityInfo = (SFRTextView) findViewById( R.id.overlay_media_quality_info );

        this.audioButton = (ImageButton) findViewById( R.id.overlay_options_media_audio_action );
        this.audioButton.setOnClickListener( this.clickListener );
        this.subtitleButton = (ImageButton) findViewById( R.id.overlay_options_media_subtitle_action );
        this.subtitleButton.setOnClickListener( this.clickListener );

        // Top right buttons
        this.pipButton = (ImageView) findViewById( R.id.top_right_request_pip_action );
        this.pipButton.setOnClickListener( this.clickListener );

        this.topRightGenericButton = (ImageView) findViewById( R.id.top_right_generic_button );

        // Tactile gestures
        this.gestureController = new MediaGestureHandler( this.getSFRTvActivity(), this.gestureListener, true, this.barType == 1 );

        // Chromecast
        try {
            // The gesture handler is created above this block because updateCastState switches its
            // mode. Any exception in this block is swallowed, so the overlay still builds without
            // cast wiring.
            this.castManager = VideoCastManager.getInstance();
            this.mediaRouteButton = (MediaRouteButton) findViewById( R.id.top_right_media_route_button );
            // Cast wiring happens only when the feature config enables it. updateCastState runs
            // once right away, so the route button matches the current availability before any
            // callback arrives.
            if ( ((ConfigProvider) getSFRTvActivity().getActivity().getApplication()).getServiceProvider().getFeatureConfig().isChromecastEnabled() ) {
                this.castManager.addMediaRouterButton( this.mediaRouteButton );
                this.updateCastState();
                this.castManager.addVideoCastConsumer( this.castConsumer );
            }

        }
        catch ( IllegalStateException e ) {
        }
        catch (Exception e) {}


        // Center controls
        this.mediaControlButton = (ImageView) findViewById( R.id.overlay_media_control_action );
        this.mediaControlButton.setOnClickListener( this.clickListener );

        this.loadingProgress = (ProgressBar) findViewById( R.id.overlay_media_loading_progress );
        // Tints the indeterminate spinner white. Below Lollipop this goes through a DrawableCompat
        // wrapper that is unwrapped back onto the bar; from Lollipop on a SRC_IN color filter
        // keeps the drawable's shape and replaces its color.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            Drawable drawable = DrawableCompat.wrap( this.loadingProgress.getIndeterminateDrawable() );
            DrawableCompat.setTint( drawable, ContextCompat.getColor( getContext(), android.R.color.white ) );
            this.loadingProgress.setIndeterminateDrawable( DrawableCompat.unwrap( drawable ) );
        }
        else {
            this.loadingProgress.getIndeterminateDrawable().setColorFilter( ContextCompat.getColor( getContext(), android.R.color.white ), PorterDuff.Mode.SRC_IN );
        }


        // Configure defaults
        this.setBarType( this.barType, false );

        // Default Layouts
        this.rootPanel = (ViewGroup) findViewById( R.id.tv_mediaplayer_generic_overlay );
        // The root panel's listener only logs and returns false, so it never consumes a touch.
        this.rootPanel.setOnTouchListener( new OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent motionEvent ) {
                AppLogger.verbose( MediaPlayerControllerView.logger, "mainScreen - onTouch() - Do nothing" );
                return false;
            }
        } );
        this.topPanel = (ViewGroup) findViewById( R.id.top_panel );
        // Touches on the top panel are hit-tested against a 120 by 120 pixel top-right corner,
        // using raw screen coordinates and the display width. On a 1080 px wide display a touch at
        // x = 1000, y = 50 matches, while x = 900 or y = 150 does not.
        this.topPanel.setOnTouchListener( new OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent motionEvent ) {
                AppLogger.verbose( MediaPlayerControllerView.logger, "topPanel - onTouch() - view = " + view );

                boolean consumed = false;

                float x = motionEvent.getRawX();
                float y = motionEvent.getRawY();

                WindowManager windowManager;
                DisplayMetrics metrics = new DisplayMetrics();

                // getRealMetrics exists from API 17 (JELLY_BEAN_MR1) and reports the full display
                // size including system bars; older devices fall back to getMetrics.
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                    // Pre Jelly Bean MR1
                    windowManager = (WindowManager) getSFRTvActivity().getActivity().getSystemService( Context.WINDOW_SERVICE );
                    windowManager.getDefaultDisplay().getMetrics( metrics );
                }
                else {
                    windowManager = (WindowManager) getSFRTvActivity().getActivity().getSystemService( Context.WINDOW_SERVICE );
                    windowManager.getDefaultDisplay().getRealMetrics( metrics );
                }


                if ( (x > metrics.widthPixels - 120) && (y < 120) ) {
                    // Type 1 sends ORIENTATION; 0, 2 and any other value send CLOSE, so this
                    // corner still closes even when type 0 has hidden the visible button.
                    switch (topRightButtonType) {
                        case 1:
                            getMediaAdapter().onMediaAction( MediaAdapter.MediaAction.ORIENTATION );
                            break;
                        case 0:
                        default:
                            getMediaAdapter().onMediaAction( MediaAdapter.MediaAction.CLOSE );
                            break;
                    }
                    // Only a corner touch is consumed; any other touch on the top panel returns
                    // false.
                    consumed = true;
                }
                return consumed;
            }
        } );
        this.centerPanel = (ViewGroup) findViewById( R.id.center_panel );
        this.errorLayer = findViewById( R.id.error_layer );
        this.errorText = (TextView) findViewById( R.id.error_layer_text );
        // The error layer and subtitle text start hidden and empty until showError or setSubtitle
        // fill them.
        this.errorLayer.setVisibility( GONE );
        this.errorText.setVisibility( GONE );
        this.subtitleLayer = (SFRTextView) findViewById( R.id.subtitle_layer );
        this.subtitleLayer.setText( null );

        // Assigned to the static field, replacing the layer of any earlier instance.
        progressLayer = (MediaGestureProgressLayer) findViewById( R.id.progress_layer );

        this.bottomPanel = (ViewGroup) findViewById( R.id.bottom_panel );
        this.leftPanel = (ViewGroup) findViewById( R.id.left_panel );
        this.leftPanelContainer = (ViewGroup) findViewById( R.id.left_panel_container );

        // Media Controller
        this.mediaController = new MediaController( this.getSFRTvActivity().getActivity() );

        // Notification Panel
        this.notificationPanel = new NotificationPanel( (ViewGroup) findViewById( R.id.notification_panel ) );

        // Set initial values
        this.setTopRightGenericButtonType( this.topRightButtonType );

        // Left menu
        this.setLeftMenuOpen( false );

        // Schedule hide timer
        this.scheduleHide();
    }

    public int getBarType() {
        return this.barType;
    }

    /**
     * Shows exactly one of the four bars for types 0 to 3, or none for type 4, and any unknown
     * value takes the type 0 branch. It only switches visibility: maxima and positions are written
     * by setBarMax and updateProgressBar on the next progress tick.
     */
    public void setBarType( int barType, boolean mustRedraw ) {
        this.barType = barType;

        // Select the appropriate bar
        switch ( this.barType ) {
            // Leaving type 4 does not restore the time indicators here; updateProgressBar shows
            // them again once the position and maximum are both positive.
            case 1:
                this.bottomSeekBar.setVisibility( VISIBLE );
                this.bottomProgressBar.setVisibility( GONE );
                this.restartSeekBar.setVisibility( GONE );
                this.otgSeekBar.setVisibility( GONE );
                break;
            case 2:
                this.bottomSeekBar.setVisibility( GONE );
                this.bottomProgressBar.setVisibility( GONE );
                this.restartSeekBar.setVisibility( VISIBLE );
                this.otgSeekBar.setVisibility( GONE );
                break;
            case 3: {
                this.bottomSeekBar.setVisibility( GONE );
                this.bottomProgressBar.setVisibility( GONE );
                this.restartSeekBar.setVisibility( GONE );
                this.otgSeekBar.setVisibility( VISIBLE );
                break;
            }
            case 4: {
                this.bottomSeekBar.setVisibility( GONE );
                this.bottomProgressBar.setVisibility( GONE );
                this.restartSeekBar.setVisibility( GONE );
                this.otgSeekBar.setVisibility( GONE );
                // No bar: the time indicators are hidden too
                this.currentIndicator.setVisibility( INVISIBLE );
                this.startIndicator.setVisibility( INVISIBLE );
                this.endIndicator.setVisibility( INVISIBLE );
                break;
            }
            case 0:
            default:
                this.bottomSeekBar.setVisibility( GONE );
                this.bottomProgressBar.setVisibility( VISIBLE );
                this.restartSeekBar.setVisibility( GONE );
                this.otgSeekBar.setVisibility( GONE );
                break;
        }

        // mustRedraw requests a new layout and draw. initViews, showRestartSeekBar and setOtgMode
        // all pass false.
        if ( mustRedraw ) {
            this.invalidate();
            this.requestLayout();
        }
    }

    /**
     * Configure Top Right Button Type
     *
     * @param buttonType
     *         <code>int</code> - 0: Hidden, 1: Orientation, 2: Close
     */
    public void setTopRightGenericButtonType( int buttonType ) {
        // The type is stored before the switch, so later clicks and corner touches read the new
        // value. The click listener is attached only for the visible types 1 and 2.
        this.topRightButtonType = buttonType;
        switch ( this.topRightButtonType ) {
            case 1:
                this.topRightGenericButton.setVisibility( VISIBLE );
                this.topRightGenericButton.setImageResource( R.drawable.picto_smaller_bigger );
                this.topRightGenericButton.setOnClickListener( this.clickListener );
                break;
            case 2:
                this.topRightGenericButton.setVisibility( VISIBLE );
                this.topRightGenericButton.setImageResource( R.drawable.icn_bezel_supprimer_enabled );
                this.topRightGenericButton.setOnClickListener( this.clickListener );
                break;
            default:
                this.topRightGenericButton.setVisibility( GONE );
                break;
        }
    }

    /**
     * Shows or removes the picture-in-picture button; a click on it sends MediaAction.PIP to the
     * adapter.
     */
    public void setPipButtonVisible( boolean visible ) {
        this.pipButton.setVisibility( visible ? VISIBLE : GONE );
        if ( visible ) {
            switch ( this.topRightButtonType ) {
                case 0:
                default:
                    break;
            }
        }
    }

    /**
     * This call only changes whether the gesture handler allows zoom.
     */
    public void setGesturesEnabled( boolean zoomEnabled ) {
        this.gestureController.setZoomEnabled( zoomEnabled );
    }

    /**
     * Reads the stored adapter field rather than getMediaAdapter, so with no adapter every option
     * button is hidden. Quality needs more than one available quality, audio more than one entry
     * from getUrls, and subtitles at least one keyword. For example, two qualities, one URL and
     * three keywords show only the quality and subtitle buttons.
     */
    private void updateOptionsButtons() {

        boolean isQualityAvailable = (this.mediaAdapter != null ? this.mediaAdapter.getAvailableQualities().size() > 1 : false);
        boolean isAudioAvailable = false;
        boolean isSubtitleAvailable = false;

        if ( (this.mediaAdapter != null) && (this.mediaAdapter.getTrackList() != null) ) {
            String[] audioKeywords = this.mediaAdapter.getTrackList().getUrls();
            isAudioAvailable = (audioKeywords != null && audioKeywords.length > 1);
            String[] subtitles = this.mediaAdapter.getTrackList().getKeywords();
            isSubtitleAvailable = (subtitles != null && subtitles.length > 0);
        }

        this.setOptionsVisibility( isQualityAvailable, isAudioAvailable, isSubtitleAvailable );
    }

    /**
     * The quality label next to the quality button follows that button's visibility.
     */
    private void setOptionsVisibility( boolean isQualityAvailable, boolean isAudioAvailable, boolean isSubtitleAvailable ) {
        this.qualityButton.setVisibility( isQualityAvailable ? VISIBLE : GONE );
        this.qualityInfo.setVisibility( isQualityAvailable ? VISIBLE : GONE );

        this.audioButton.setVisibility( isAudioAvailable ? VISIBLE : GONE );

        this.subtitleButton.setVisibility( isSubtitleAvailable ? VISIBLE : GONE );

    }

    /**
     * Runs only when the route button was found, and shows that button while any route is
     * available. While connected, the picture-in-picture and all option buttons are hidden;
     * otherwise they are restored from the adapter's current tracks. The gesture mode is set to
     * DEFAULT in both branches.
     */
    private void updateCastState() {
        boolean isAnyRouteAvailable = this.castManager.isAnyRouteAvailable();
        boolean connected = this.castManager.isConnected();
        if ( this.mediaRouteButton != null ) {
            this.mediaRouteButton.setVisibility( isAnyRouteAvailable ? VISIBLE : GONE );
            if ( connected ) {
                // Hide options in casting mode
                this.setPipButtonVisible( false );
                this.setOptionsVisibility( false, false, false );

                // Change gesture mode
                this.gestureController.setMode( MediaGestureHandler.GestureMode.DEFAULT );
            }
            else {
                // Show options in player mode
                this.setPipButtonVisible( true );
                this.updateOptionsButtons();
                this.gestureController.setMode( MediaGestureHandler.GestureMode.DEFAULT );
            }
        }
    }

    /**
     * Stops the progress, info and end-check loops and the pending auto-hide, then resets
     * brightness. notificationPanel.release clears the media adapter through
     * setMediaAdapter(null), which also clears the options panel's adapter and hides the option
     * buttons; after this, getMediaAdapter returns EMPTY.
     */
    public void release() {
        this.stopUpdates();
        this.stopInfoUpdates();
        this.handler.removeCallbacks( this.hideControlsRunnable );
        this.stopBrightness();

        this.notificationPanel.release();

        // The cast consumer is unregistered while the manager is still referenced; the reference
        // is dropped just after.
        if ( this.castManager != null ) {
            this.castManager.removeVideoCastConsumer( this.castConsumer );
        }

        this.mediaAdapter = null;
        this.castManager = null;


        if ( this.otgSeekBar != null ) {
            this.otgSeekBar.setOtgContent( null );
        }

        if ( this.optionsPanel != null ) {
            this.optionsPanel.setMediaAdapter( null );
        }
    }

    /**
     * True while the overlay controls are shown or showing.
     */
    public boolean isControlsShown() {
        return this.overlayVisibility == Overlay.ViewState.SHOWN || this.overlayVisibility == Overlay.ViewState.SHOWING;
    }

    /**
     * Stops the three timed loops and leaves the auto-hide and brightness alone. resumeUpdates
     * restarts them with their first delays of 1 s, 1 s and 5 s.
     */
    public void pauseUpdates() {
        this.stopUpdates();
        this.stopInfoUpdates();
    }

    public void resumeUpdates() {
        this.startUpdates();
        this.startInfoUpdates();
    }

    /**
     * Returns null when the view's context is not a MainView. Several callers use the result
     * directly, so this view has to be created with a MainView context.
     */
    public MainView getSFRTvActivity() {
        return (getContext() instanceof MainView) ? ((MainView) getContext()) : null;
    }

    /**
     * Every event goes to the gesture handler first, and the method always returns true, so this
     * view consumes the whole gesture. Any action other than ACTION_UP also calls
     * MediaController.show; ACTION_UP only schedules hiding of the gesture progress layer.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        this.gestureController.onTouchEvent( event );

        if ( event.getAction() != MotionEvent.ACTION_UP ) {
            this.mediaController.show();
        }
        else {
            progressLayer.scheduleHide();
        }

        return true;
    }

    /**
     * null is accepted: getMediaAdapter then returns EMPTY. The options panel and the option
     * buttons are refreshed for the new adapter at once.
     */
    public void setMediaAdapter( MediaAdapter mediaAdapter ) {
        this.mediaAdapter = mediaAdapter;
        this.optionsPanel.setMediaAdapter( mediaAdapter );
        this.updateOptionsButtons();
    }

    /**
     * Falls back to the inert EMPTY adapter, so callers need no null checks. checkPlaybackEnd
     * compares against EMPTY by identity to detect that no adapter is set.
     */
    public MediaAdapter getMediaAdapter() {
        return (this.mediaAdapter != null) ? this.mediaAdapter : MediaAdapter.EMPTY;
    }

    /**
     * Passing DISABLED hides the menu button. No branch makes it visible again, so switching to
     * another adapter afterwards keeps it hidden.
     */
    public void setLeftMenuAdapter( LeftMenuAdapter leftMenuAdapter ) {
        if ( leftMenuAdapter.equals( LeftMenuAdapter.DISABLED ) ) {
            this.menuOpenButton.setVisibility( GONE );
        }
        this.leftMenuAdapter = leftMenuAdapter;
    }

    /**
     * Defaults to ENABLED while none has been set.
     */
    public LeftMenuAdapter getLeftMenuAdapter() {
        return (this.leftMenuAdapter != null) ? this.leftMenuAdapter : LeftMenuAdapter.ENABLED;
    }


    /**
     * Gate shared by the seek listeners and updateProgress. While false, progress changes made in
     * code do not show the seek preview, and the 1 s progress refresh is skipped. updateProgress
     * clears it around its own bar writes, and a SEEK gesture keeps it cleared until the gesture
     * state changes.
     */
    boolean notifyProgressChanged = true;

    private void setNotifyProgressChangedToProgressLayer( boolean value ) {
        this.notifyProgressChanged = value;
    }

    /**
     * Shared by the plain and OTG seek bars. Dragging shows the target time and the signed
     * distance from where the drag began; release seeks the adapter and restarts the 4 s
     * auto-hide. For LINEAR time ranges the bar's progress is relative to the range start, so the
     * absolute time is start plus progress.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // Bar progress when the drag began, used as the origin of the preview distance.
        int startProgress;

        @Override
        public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
            if ( MediaPlayerControllerView.this.notifyProgressChanged ) {
                // Show progress layer
                int distance = progress - this.startProgress;
                if ( MediaPlayerControllerView.this.mediaTimeRange.getType() == AdTiming.AdType.LINEAR ) {
                    progressLayer.showSeekProgress( DateUtils.formatClock( MediaPlayerControllerView.this.mediaTimeRange.getStartMs( TimeUnit.MILLISECONDS ) + progress ), DateUtils.formatClockOptionalSign( distance, true ) );
                }
                else {
                    progressLayer.showSeekProgress( DateUtils.formatClock( progress ), DateUtils.formatClockOptionalSign( distance, true ) );
                }
            }
        }

        @Override
        public void onStartTrackingTouch( SeekBar seekBar ) {
            // Configure
            this.startProgress = seekBar.getProgress();

            // LOCK_SHOW keeps the overlay up for the whole drag, because it shows the controls
            // without scheduling a hide. The center button is hidden until release.
            MediaPlayerControllerView.this.setMediaControlsVisibility( ControlsVisibility.LOCK_SHOW );
            MediaPlayerControllerView.this.setCenterMediaControlVisible( false );
        }

        @Override
        public void onStopTrackingTouch( SeekBar seekBar ) {
            // Hide progress layer
            progressLayer.scheduleHide();

            // Seek to desired position
            if ( MediaPlayerControllerView.this.mediaTimeRange.getType() == AdTiming.AdType.LINEAR ) {
                // Example: a LINEAR range starting at 1,000,000 ms with the bar at 60,000 ms seeks
                // to 1,060,000 ms; a non-linear range seeks to 60,000 ms directly.
                MediaPlayerControllerView.this.getMediaAdapter().seekTo( MediaPlayerControllerView.this.mediaTimeRange.getStartMs( TimeUnit.MILLISECONDS ) + seekBar.getProgress() );
            }
            else {
                MediaPlayerControllerView.this.getMediaAdapter().seekTo( seekBar.getProgress() );
            }
            // Show overlay
            MediaPlayerControllerView.this.setMediaControlsVisibility( ControlsVisibility.SHOW_WITH_DELAYED_HIDE );
            MediaPlayerControllerView.this.setCenterMediaControlVisible( true );
        }

    };

    /**
     * Listener for the restart bar. Its preview distance is progress minus the bar's startOffset;
     * progress 900,000 with an offset of 600,000 shows +300,000 ms. LINEAR ranges label the target
     * as a day-month-time of start plus progress instead of a clock value.
     */
    private TvRestartSeekBar.RestartSeekBarListener restartSeekBarListener = new TvRestartSeekBar.RestartSeekBarListener() {
        @Override
        public void onSeekProgress( int progress, int startOffset ) {
            if ( MediaPlayerControllerView.this.notifyProgressChanged ) {
                // Show progress layer
                if ( MediaPlayerControllerView.this.mediaTimeRange.getType() == AdTiming.AdType.LINEAR ) {
                    progressLayer.showSeekProgress( DateUtils.formatDayMonthTime( MediaPlayerControllerView.this.mediaTimeRange.getStartMs( TimeUnit.MILLISECONDS ) + progress ), DateUtils.formatClockOptionalSign( (progress - startOffset), true ) );
                }
                else {
                    progressLayer.showSeekProgress( DateUtils.formatClock( progress ), DateUtils.formatClockOptionalSign( (progress - startOffset), true ) );
                }
            }
        }

        @Override
        public void onSeekFinished( int position ) {
            // Hide progress layer
            progressLayer.scheduleHide();

            // Clamp to the seekable duration
            if ( position > MediaPlayerControllerView.this.restartSeekBar.getSecureVideoDurationForSeeking() ) {
                // Positions past the bar's seekable duration are pulled back to that duration,
                // with a floor of 0. With a seekable duration of 3,000,000 ms, a release at
                // 3,200,000 seeks to 3,000,000; a negative seekable duration yields 0.
                position = Math.max( 0, MediaPlayerControllerView.this.restartSeekBar.getSecureVideoDurationForSeeking() );
            }

            // Seek to desired position
            if ( MediaPlayerControllerView.this.mediaTimeRange.getType() == AdTiming.AdType.LINEAR ) {
                MediaPlayerControllerView.this.getMediaAdapter().seekTo( MediaPlayerControllerView.this.mediaTimeRange.getStartMs( TimeUnit.MILLISECONDS ) + position );
            }
            else {
                MediaPlayerControllerView.this.getMediaAdapter().seekTo( position );
            }

            // Show overlay
            MediaPlayerControllerView.this.setMediaControlsVisibility( ControlsVisibility.SHOW_WITH_DELAYED_HIDE );
            MediaPlayerControllerView.this.setCenterMediaControlVisible( true );
        }
    };

    /**
     * Switches to bar type 2 without a redraw request, then gives the restart bar the program
     * timing and whether seeking is allowed.
     */
    public void showRestartSeekBar( boolean enabled, int startOffset, long startTime, long duration, int programPosition ) {
        this.setBarType( 2, false );

        this.restartSeekBar.setProgramTimes( startOffset, startTime, duration, programPosition );

        this.restartSeekBar.setSeekEnabled( enabled );
    }

    /**
     * Switches to bar type 3 and gives the OTG bar its content; release later passes null to this
     * bar to detach it.
     */
    public void setOtgMode( OTGContent otgContent ) {
        this.setBarType( 3, false );

        this.otgSeekBar.setOtgContent( otgContent );

    }

    /**
     * In LOADING only the center area changes: a spinner appears unless isSecondLoading is set,
     * and the center button is hidden. Every other state hides the spinner and shows the controls
     * with the 4 s auto-hide.
     */
    public void setLoadingState( VideoPlayer.PlayerState state, boolean isSecondLoading ) {
        switch ( state ) {
            case LOADING:
                this.setCenterMediaControlLoadingEnable( isSecondLoading );
                break;
            case PAUSE:
            case PLAY:
            case IDLE:
            default:
                this.loadingProgress.setVisibility( GONE );
                this.setMediaControlsVisibility( ControlsVisibility.SHOW_WITH_DELAYED_HIDE );
                break;
        }
    }

    /**
     * A second loading leaves the spinner as it is, neither shown nor hidden. The play/pause
     * button is hidden in both cases.
     */
    private void setCenterMediaControlLoadingEnable( boolean isSecondLoading ) {
        if ( !isSecondLoading ) {
            if ( this.loadingProgress.getVisibility() == GONE ) {
                this.loadingProgress.setVisibility( VISIBLE );
            }
        }
        this.mediaControlButton.setVisibility( GONE );
    }

    /**
     * Restores the center button from the last visibility passed to setCenterMediaControlVisible.
     */
    private void setCenterMediaControlLoadingDisable( VideoPlayer.PlayerState state ) {
        this.loadingProgress.setVisibility( GONE );
        this.updateCenterButton( this.centerControlVisible, state );
    }

    /**
     * Last requested visibility of the center button, kept so refresh and the end of loading can
     * restore it.
     */
    private boolean centerControlVisible = false;

    /**
     * Always records the request first, and treats the state as LOADING when there is no adapter.
     * During loading, a LIVE stream, a missing stream or a missing content type takes the
     * no-spinner path, while other content types show the spinner; the center button is hidden in
     * every loading case.
     */
    public void setCenterMediaControlVisible( boolean visible ) {
        VideoPlayer.PlayerState playerState;
        if ( this.mediaAdapter == null ) {
            playerState = VideoPlayer.PlayerState.LOADING;
        }
        else {
            playerState = this.mediaAdapter.getPlayState();
        }
        this.centerControlVisible = visible;
        switch ( playerState ) {
            case LOADING:
                if ( (this.mediaAdapter != null) && (this.mediaAdapter.getStream() != null) && (this.mediaAdapter.getStream().getContentType() != null) ) {
                    if ( this.mediaAdapter.getStream().getContentType().equals( SFRStream.ContentType.LIVE ) ) {
                        this.setCenterMediaControlLoadingEnable( true );
                    }
                    else {
                        this.setCenterMediaControlLoadingEnable( false );
                    }
                }
                else {
                    this.setCenterMediaControlLoadingEnable( true );
                }
                break;
            case PAUSE:
            case PLAY:
            case IDLE:
            default:
                this.setCenterMediaControlLoadingDisable( playerState );
                break;
        }
    }

    /**
     * When visible is true, PLAY shows the pause icon and PAUSE and IDLE show the play icon.
     * LOADING and other unlisted states leave the button's current visibility and icon unchanged.
     */
    private void updateCenterButton( boolean visible, VideoPlayer.PlayerState state ) {
        if ( visible ) {
            switch ( state ) {
                case PLAY:
                    this.mediaControlButton.setVisibility( VISIBLE );
                    this.mediaControlButton.setImageResource( R.drawable.picto_pause );
                    break;
                case PAUSE:
                    this.mediaControlButton.setVisibility( VISIBLE );
                    this.mediaControlButton.setImageResource( R.drawable.picto_play );
                    break;
                case IDLE:
                    this.mediaControlButton.setVisibility( VISIBLE );
                    this.mediaControlButton.setImageResource( R.drawable.picto_play );
                    break;
            }
        }
        else {
            this.mediaControlButton.setVisibility( GONE );
        }
    }

    /**
     * Inflates the given layout resource and appends it to the content description container; each
     * call adds one more copy.
     */
    public void addContentDescriptionView( int layout ) {
        ViewGroup target = (ViewGroup) findViewById( R.id.content_description_container );
        inflate( getContext(), layout, target );
    }

    /**
     * Same as addContentDescriptionView, but the layout goes into the content action container.
     */
    public void addContentActionView( int layout ) {
        ViewGroup target = (ViewGroup) findViewById( R.id.content_action_container );
        inflate( getContext(), layout, target );
    }

    /**
     * Callback to hide overlay elements
     */
    private final Runnable hideControlsRunnable = new Runnable() {

        @Override
        public void run() {
            // Posted by scheduleHide with a 4 s delay. It goes through setMediaControlsVisibility,
            // so the same overrides apply and a cast session or idle player keeps the controls up.
            MediaPlayerControllerView.this.setMediaControlsVisibility( ControlsVisibility.HIDE_WITHOUT_DELAY );
        }

    };

    /**
     * Applies a display mode to the overlay controls. An open menu forces them hidden;
     * casting or an idle player forces them shown.
     */
    public void setMediaControlsVisibility( ControlsVisibility visibilityMode ) {
        // If the menu is open, show nothing
        if ( this.isMenuOpen() ) {
            // An open or opening left menu overrides every request, so even a show request becomes
            // an immediate hide.
            visibilityMode = ControlsVisibility.HIDE_WITHOUT_DELAY;
        }
        else {
            // If the media is casting, show controls
            if ( VideoCastManager.getInstance().isConnecting() || VideoCastManager.getInstance().isConnected() ) {
                // Override the hide controls mode
                visibilityMode = ControlsVisibility.LOCK_SHOW;
            }
            // Keep controls shown while idle
            if ( this.getMediaAdapter().getPlayState().equals( VideoPlayer.PlayerState.IDLE ) ) {
                // An idle player forces LOCK_SHOW as well. The cast check also forces LOCK_SHOW,
                // so the order of the two checks does not change the outcome.
                visibilityMode = ControlsVisibility.LOCK_SHOW;
            }
        }
        switch ( visibilityMode ) {
            // Shows only the bottom panel, with no animation and no hide timer, and marks the
            // overlay SHOWN; the top panel and center button keep their state. A SEEK gesture uses
            // this mode.
            case LOCK_SHOW_BOTTOM:
                this.bottomPanel.setVisibility( View.VISIBLE );
                this.overlayVisibility = Overlay.ViewState.SHOWN;
                break;
            case SHOW_WITH_SYSTEM_UI:
            // These three modes show the overlay and cancel any pending hide without scheduling a
            // new one, so it stays up until something else hides it.
            case LOCK_SHOW:
            case LOCK_SHOW_LOADING:
                this.setMediaPlayerAnimation( true );
                break;
            case UNLOCK_SHOW:
                // Re-enters with SHOW_WITH_DELAYED_HIDE, which applies the menu, cast and idle
                // overrides again on that call.
                this.setMediaControlsVisibility( ControlsVisibility.SHOW_WITH_DELAYED_HIDE );
                break;
            case SHOW_WITH_DELAYED_HIDE:
                this.setMediaPlayerAnimation( true );
                this.scheduleHide();
                break;
            case HIDE_WITHOUT_DELAY:
                this.setMediaPlayerAnimation( false );
                // The adapter is told the controls are hidden even when they were already hidden
                // and no animation ran.
                this.getMediaAdapter().onControlsHidden();
                break;
            default:
                break;
        }
    }

    /**
     * Showing takes effect at once: the pending hide and any running animations are cancelled, and
     * the panels are made visible only if the state was HIDE or HIDING. Either way the state ends
     * as SHOWN.
     */
    private void setMediaPlayerAnimation( boolean isShown ) {
        boolean change = false;
        if ( isShown ) {
            this.cancelHideCallbacks();
            switch ( this.overlayVisibility ) {
                case HIDE:
                case HIDING:
                    this.bottomPanel.setVisibility( View.VISIBLE );
                    this.topPanel.setVisibility( View.VISIBLE );
                    this.setCenterMediaControlVisible( true );
                    this.overlayVisibility = Overlay.ViewState.SHOWN;
            }
            this.overlayVisibility = Overlay.ViewState.SHOWN;
        }
        else {
            // Hiding only starts from SHOWING or SHOWN. It slides the bottom panel down by its own
            // height and the top panel up by its own height, and fades the center button, each
            // over 300 ms; the bottom panel's end callback sets the state to HIDE.
            switch ( this.overlayVisibility ) {
                case SHOWING:
                case SHOWN:
                    // Slide the panels out and fade the center button
                    AnimationHelper.slideView(
                            this.bottomPanel, 0, 0, 0, 1
                            , new Runnable() {
                        @Override
                        public void run() {
                            MediaPlayerControllerView.this.bottomPanel.setVisibility( View.GONE );
                            MediaPlayerControllerView.this.overlayVisibility = Overlay.ViewState.HIDE;
                        }
                    }
                    );
                    AnimationHelper.slideView(
                            this.topPanel, 0, 0, 0, -1
                            , new Runnable() {
                        @Override
                        public void run() {
                            MediaPlayerControllerView.this.topPanel.setVisibility( View.GONE );
                        }
                    }
                    );
                    AnimationHelper.fadeView( this.mediaControlButton, 1f, 0f, new Runnable() {
                        @Override
                        public void run() {
                            // When the fade ends, the center button is hidden through
                            // setCenterMediaControlVisible, which also records false for later
                            // refreshes.
                            MediaPlayerControllerView.this.setCenterMediaControlVisible( false );
                        }
                    }

                    );
                    change = true;
                    break;
            }
            if ( change ) {
                // HIDING is set right after the animations start, so a show request arriving
                // before they finish takes the HIDE/HIDING branch above and makes the panels
                // visible again.
                this.overlayVisibility = Overlay.ViewState.HIDING;
            }
        }
    }

    // Utility

    private void cancelHideCallbacks() {
        // Removes the pending auto-hide and stops any slide or fade running on the three animated
        // views.
        this.handler.removeCallbacks( this.hideControlsRunnable );
        this.bottomPanel.clearAnimation();
        this.topPanel.clearAnimation();
        this.mediaControlButton.clearAnimation();
    }

    /**
     * Restarts the auto-hide window. The earlier pending hide is removed first, so only one is
     * ever queued and the 4,000 ms count from the latest call.
     */
    private void scheduleHide() {
        this.cancelHideCallbacks();
        this.handler.postDelayed( this.hideControlsRunnable, 4000 );
    }

    /**
     * Static helpers that run a slide or fade, 300 ms unless a duration is given, and call onEnd
     * when it ends. A view that is not VISIBLE is not animated and its onEnd never runs; fadeView
     * then only schedules hiding of the static progress layer.
     */
    public static class AnimationHelper {

        public static void slideView( final View view, int fromXDelta, int toXDelta, int fromYDelta, int toYDelta, final Runnable onEnd ) {
            AnimationHelper.slideView( view, 300, fromXDelta, toXDelta, fromYDelta, toYDelta, onEnd );
        }

        public static void slideView( final View view, long duration, int fromXDelta, int toXDelta, int fromYDelta, int toYDelta, final Runnable onEnd ) {
            if ( view.getVisibility() == View.VISIBLE ) {
                // Deltas are fractions of the view's own size: toYDelta 1 moves it down by its
                // full height, -1 moves it up, and toXDelta 1 moves it right by its full width.
                Animation animation = new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF, fromXDelta, TranslateAnimation.RELATIVE_TO_SELF, toXDelta, TranslateAnimation.RELATIVE_TO_SELF, fromYDelta, TranslateAnimation.RELATIVE_TO_SELF, toYDelta );

                // No fill-after is set, so the view returns to its place when the animation ends;
                // callers hide the view in onEnd.
                animation.setDuration( duration );
                animation.setAnimationListener( new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart( Animation animation ) {
                        // Nothing to do
                    }

                    @Override
                    public void onAnimationRepeat( Animation animation ) {
                        // Nothing to do
                    }

                    @Override
                    public void onAnimationEnd( Animation animation ) {
                        if ( onEnd != null ) {
                            onEnd.run();
                        }
                    }

                } );
                view.startAnimation( animation );
            }
        }

        public static void fadeView( final View view, float fromAlpha, float toAlpha, final Runnable onEnd ) {
            AnimationHelper.fadeView( view, 300, fromAlpha, toAlpha, onEnd );
        }

        public static void fadeView( final View view, long duration, float fromAlpha, float toAlpha, final Runnable onEnd ) {
            if ( view.getVisibility() == View.VISIBLE ) {
                Animation animation = new AlphaAnimation( fromAlpha, toAlpha );

                animation.setDuration( duration );
                animation.setAnimationListener( new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart( Animation animation ) {
                        // Nothing to do
                    }

                    @Override
                    public void onAnimationRepeat( Animation animation ) {
                        // Nothing to do
                    }

                    @Override
                    public void onAnimationEnd( Animation animation ) {
                        if ( onEnd != null ) {
                            onEnd.run();
                        }
                    }

                } );
                view.startAnimation( animation );
            }
            else {
                progressLayer.scheduleHide();
            }

        }
    }

    /**
     * Removing itself before reposting collapses duplicate posts, such as two startUpdates calls
     * in a row, into a single 1 s loop.
     */
    Runnable updateProgressRunnable = new Runnable() {

        @Override
        public void run() {
            MediaPlayerControllerView.this.handler.removeCallbacks( this );

            MediaPlayerControllerView.this.updateProgress();

            MediaPlayerControllerView.this.handler.postDelayed( this, 1000 );
        }

    };

    /**
     * Same self-rescheduling pattern as the progress loop, refreshing the quality label each
     * second.
     */
    Runnable updateInfoRunnable = new Runnable() {

        @Override
        public void run() {
            MediaPlayerControllerView.this.handler.removeCallbacks( this );

            MediaPlayerControllerView.this.updateMediaInfo();

            MediaPlayerControllerView.this.handler.postDelayed( this, 1000 );
        }

    };

    /**
     * The end check starts 5 s after this call. The progress loop runs until stopUpdates; the end
     * check stops itself when playback is inactive or has ended.
     */
    public void startUpdates() {
        this.handler.postDelayed( this.updateProgressRunnable, 1000 );
        this.handler.postDelayed( this.checkPlaybackRunnable, 5000 );
    }

    public void stopUpdates() {
        this.handler.removeCallbacks( this.updateProgressRunnable );
        this.handler.removeCallbacks( this.checkPlaybackRunnable );
    }

    public void startInfoUpdates() {
        this.handler.postDelayed( this.updateInfoRunnable, 1000 );
    }

    public void stopInfoUpdates() {
        this.handler.removeCallbacks( this.updateInfoRunnable );
    }

    /**
     * Skipped while the notify flag is off and for bar type 4. mediaTimeRange is refreshed from
     * the adapter first, because setBarMax and the seek listeners read that field. The flag is
     * cleared around the bar writes, so the setProgress calls they make do not show the seek
     * preview in onProgressChanged.
     */
    public void updateProgress() {
        if ( this.notifyProgressChanged ) {
            if ( this.barType != 4 ) {
                this.mediaTimeRange = this.getMediaAdapter().getTimeRange();

                this.setNotifyProgressChangedToProgressLayer( false );

                int duration = this.getMediaAdapter().getDurationMs();
                this.setBarMax( duration );

                // A distance of 0 marks a plain tick rather than a gesture seek.
                this.updateProgressBar( this.mediaTimeRange, 0 );

                this.setNotifyProgressChangedToProgressLayer( true );
            }
        }
    }

    /**
     * With EMPTY, or any adapter that reports no quality, the label and the recorded bitrate are
     * left unchanged.
     */
    public void updateMediaInfo() {
        final MediaAdapter mediaAdapter = this.getMediaAdapter();
        if ( (mediaAdapter != null) && (mediaAdapter.getQuality() != null) ) {
            this.qualityInfo.setText( mediaAdapter.getQuality().getHdLabel() );
            PlaybackAnalytics.recordBitrate( PlaybackAnalytics.PlayerType.EXO, mediaAdapter.getQuality().getLabel() );
        }
    }

    /**
     * Brings the whole overlay in line with the adapter: progress, options panel and option
     * buttons, then the center area. The center area follows the same loading rules as
     * setCenterMediaControlVisible, but it uses the last recorded button visibility instead of a
     * new one.
     */
    public void refresh() {
        this.updateProgress();
        // Options panel
        this.optionsPanel.onShown();
        this.updateOptionsButtons();
        // Player state
        final VideoPlayer.PlayerState playerState = this.getMediaAdapter().getPlayState();
        switch ( playerState ) {
            case LOADING:
                if ( (this.mediaAdapter != null) && (this.mediaAdapter.getStream() != null) && (this.mediaAdapter.getStream().getContentType() != null) && this.mediaAdapter.getStream().getContentType().equals( SFRStream.ContentType.LIVE ) ) {
                    this.setCenterMediaControlLoadingEnable( true );
                }
                else {
                    this.setCenterMediaControlLoadingEnable( false );
                }
                break;
            case PAUSE:
            case PLAY:
            case IDLE:
            default:
                this.setCenterMediaControlLoadingDisable( playerState );
                break;
        }
    }

    /**
     * Needs mediaTimeRange to be set, which updateProgress does first. For LINEAR ranges the end
     * label is a day-month-time of the range start plus the duration; otherwise it is the duration
     * as a clock value. Type 2 passes the duration to the restart bar instead of a maximum, and
     * type 4 and unknown types only change the label.
     */
    public void setBarMax( long duration ) {
        // End indicator
        if ( this.mediaTimeRange.getType() == AdTiming.AdType.LINEAR ) {
            this.endIndicator.setText( DateUtils.formatDayMonthTime( this.mediaTimeRange.getStartMs( TimeUnit.MILLISECONDS ) + duration ) );
        }
        else {
            this.endIndicator.setText( DateUtils.formatClock( duration ) );
        }
        switch ( this.barType ) {
            case 0:
                this.bottomProgressBar.setMax( (int) duration );
                break;
            case 1:
                this.bottomSeekBar.setMax( (int) duration );
                break;
            case 2:
                this.restartSeekBar.setPlayerDuration( (int) duration );
                break;
            case 3:
                this.otgSeekBar.setMax( (int) duration );
                break;
            default:
                break;
        }
    }

    /**
     * Updates the active bar and its time indicators
     *
     * @param mediaTimeRange
     *         current time range
     * @param ms
     *         seek distance, 0 when not seeking
     */
    public void updateProgressBar( AdTiming mediaTimeRange, long ms ) {
        // Writes the position into the active bar and takes that bar's maximum for the marker
        // math; type 2 gets a position relative to the range start for LINEAR ranges. Types 4 and
        // unknown use twice the position as the maximum, which would place the marker in the
        // middle of the track; type 4 then skips the indicators below.
        long mediaMax;
        switch ( this.barType ) {
            case 0:
                this.bottomProgressBar.setProgress( (int) mediaTimeRange.getPositionMs( TimeUnit.MILLISECONDS ) );
                mediaMax = this.bottomProgressBar.getMax();
                break;
            case 1:
                this.bottomSeekBar.setProgress( (int) mediaTimeRange.getPositionMs( TimeUnit.MILLISECONDS ) );
                mediaMax = this.bottomSeekBar.getMax();
                break;
            case 2:
                if ( this.mediaTimeRange.getType() == AdTiming.AdType.LINEAR ) {
                    this.restartSeekBar.setCurrentRelativeVideoPosition( (int) (mediaTimeRange.getPositionMs( TimeUnit.MILLISECONDS ) - mediaTimeRange.getStartMs( TimeUnit.MILLISECONDS )) );
                }
                else {
                    this.restartSeekBar.setCurrentRelativeVideoPosition( (int) mediaTimeRange.getPositionMs( TimeUnit.MILLISECONDS ) );
                }
                mediaMax = this.restartSeekBar.getVideoDurationMs();
                break;
            case 3:
                this.otgSeekBar.setProgress( (int) mediaTimeRange.getPositionMs( TimeUnit.MILLISECONDS ) );
                mediaMax = this.otgSeekBar.getVideoDurationMs();
                break;
            case 4:
                mediaMax = 2 * mediaTimeRange.getPositionMs( TimeUnit.MILLISECONDS );
                break;
            default:
                mediaMax = 2 * mediaTimeRange.getPositionMs( TimeUnit.MILLISECONDS );
                break;
        }

        // Indicators on bars
        if ( (mediaTimeRange.getPositionMs( TimeUnit.MILLISECONDS ) > 0) && (mediaMax > 0) && (this.barType != 4) ) {
            this.startIndicator.setVisibility( VISIBLE );
            this.endIndicator.setVisibility( VISIBLE );

            // A distance of 0 means a plain tick, so only the start label changes and shows the
            // current position. Any other value comes from a gesture seek, and then both the seek
            // origin and the target are shown.
            if ( ms == 0 ) {
                // Not seeking: position only
                this.currentIndicator.setVisibility( INVISIBLE );
                if ( this.mediaTimeRange.getType() == AdTiming.AdType.LINEAR ) {
                    // Time for start indicator
                    this.startIndicator.setText( DateUtils.formatDayMonthTime( mediaTimeRange.getPositionMs( TimeUnit.MILLISECONDS ) ) );
                }
                else {
                    this.startIndicator.setText( DateUtils.formatClock( mediaTimeRange.getPositionMs( TimeUnit.MILLISECONDS ) ) );
                }
            }
            else {
                // Seeking: show the target position above the bar
                this.currentIndicator.setVisibility( View.VISIBLE );

                // Time for start and mark
                long min = mediaTimeRange.getPositionMs( TimeUnit.MILLISECONDS ) - ms;
                // min is the position before the seek: a target of 150,000 ms with a distance of
                // 30,000 ms labels the start 120,000 ms and the marker 150,000 ms.
                if ( this.mediaTimeRange.getType() == AdTiming.AdType.LINEAR ) {
                    this.startIndicator.setText( DateUtils.formatDayMonthTime( min ) );
                    this.currentIndicator.setText( DateUtils.formatDayMonthTime( mediaTimeRange.getPositionMs( TimeUnit.MILLISECONDS ) ) );
                }
                else {
                    this.startIndicator.setText( DateUtils.formatClock( min ) );
                    this.currentIndicator.setText( DateUtils.formatClock( mediaTimeRange.getPositionMs( TimeUnit.MILLISECONDS ) ) );
                }

                int currentIndicatorWidth = this.currentIndicator.getWidth();
                int progressWidth = this.progressBars.getWidth();
                int paddingValue = (int) this.getResources().getDimension( R.dimen.mediaplayer_overlay_seekbar_padding );
                // Before the container is measured its width is 0, and the cached width from an
                // earlier pass is used instead.
                if ( progressWidth > 0 ) {
                    seekBarWidth = progressWidth - (2 * paddingValue);
                }
                int lastUpdateMargin;

                // The left margin centres the marker label on the position. With a 1000 px
                // container and 20 px padding the track is 960 px; position 300,000 of a 600,000
                // maximum and a 60 px label give 480 + 20 − 30 = 470 px. LINEAR ranges measure the
                // position from the range start.
                if ( mediaTimeRange.getType() == AdTiming.AdType.LINEAR ) {
                    lastUpdateMargin = (int) (((seekBarWidth * (mediaTimeRange.getPositionMs( TimeUnit.MILLISECONDS ) - mediaTimeRange.getStartMs( TimeUnit.MILLISECONDS )) / mediaMax) + paddingValue) - (currentIndicatorWidth / 2));
                }
                else {
                    lastUpdateMargin = (int) (((seekBarWidth * mediaTimeRange.getPositionMs( TimeUnit.MILLISECONDS ) / mediaMax) + paddingValue) - (currentIndicatorWidth / 2));
                }
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.currentIndicator.getLayoutParams();
                lp.setMargins( lastUpdateMargin, 0, 0, 0 );
            }
        }
        else {
            this.currentIndicator.setVisibility( INVISIBLE );
            this.startIndicator.setVisibility( INVISIBLE );
            this.endIndicator.setVisibility( INVISIBLE );
        }
    }

    /**
     * Returns 0 for <code>BarType</code> 4 and unknown bar types
     */
    public int getBarProgress() {
        int value = 0;
        switch ( this.barType ) {
            case 0:
                value = this.bottomProgressBar.getProgress();
                break;
            case 1:
                value = this.bottomSeekBar.getProgress();
                break;
            case 2:
                // The restart bar's position is capped at its seekable duration, in line with the
                // clamp in onSeekFinished; a position of 3,200,000 with 3,000,000 seekable returns
                // 3,000,000.
                value = Math.min( this.restartSeekBar.getCurrentRelativeVideoPosition(), this.restartSeekBar.getSecureVideoDurationForSeeking() );
                break;
            case 3:
                value = this.otgSeekBar.getProgress();
                break;
            default:
                value = 0;
                break;
        }
        return value;
    }

    /**
     * Runs checkPlaybackEnd, which decides whether to post this runnable again.
     */
    Runnable checkPlaybackRunnable = new Runnable() {

        @Override
        public void run() {
            MediaPlayerControllerView.this.checkPlaybackEnd();
        }

    };

    /**
     * Set once the end warning has been shown and cleared when playback moves back out of the end
     * zone, so the warning fires once each time playback nears the end.
     */
    public boolean endWarningShown = false;

    /**
     * With no adapter set it polls again in 1 s; with an inactive adapter it stops until
     * startUpdates runs again. Otherwise it compares the position with a duration taken from the
     * restart bar for type 2 and from the adapter for every other type.
     */
    private void checkPlaybackEnd() {
        this.handler.removeCallbacks( this.checkPlaybackRunnable );

        final MediaAdapter mediaAdapter = this.getMediaAdapter();
        if ( mediaAdapter == MediaAdapter.EMPTY ) {
            this.handler.postDelayed( this.checkPlaybackRunnable, 1000 );
        }
        else if ( mediaAdapter.isPlaybackActive() ) {
            AdTiming timeRange = mediaAdapter.getTimeRange();

            int duration;

            switch ( this.barType ) {
                case 2:
                    duration = this.restartSeekBar.getVideoDurationMs();
                    break;
                case 1:
                case 0:
                default:
                    duration = mediaAdapter.getDurationMs();
                    break;
            }

            if ( (timeRange.getPositionMs( TimeUnit.MILLISECONDS ) > 0) && (duration > 0) ) {
                float pcent;
                long remaining;
                // LINEAR ranges never reach the end or warning branches: pcent 0 and a remaining
                // time of Long.MAX_VALUE keep clearing endWarningShown.
                if ( timeRange.getType() == AdTiming.AdType.LINEAR ) {
                    pcent = 0f;
                    remaining = Long.MAX_VALUE;
                }
                else {
                    pcent = ((float) timeRange.getPositionMs( TimeUnit.MILLISECONDS )) / duration;
                    remaining = duration - timeRange.getPositionMs( TimeUnit.MILLISECONDS );
                }

                // Example: duration 600,000 ms and position 599,500 ms leave 500 ms, so the
                // adapter is told playback ended and the loop stops without posting again.
                if ( remaining < 1000 ) {
                    // End of the stream
                    mediaAdapter.onPlaybackEnd();
                    // Stop the timer
                    this.handler.removeCallbacks( this.checkPlaybackRunnable );
                    return;
                }
                else {
                    // The warning shows above 99.5 % played or with less than 30 s left. Position
                    // 580,000 of 600,000 leaves 20,000 ms (96.7 %) and triggers it; position
                    // 500,000 leaves 100,000 ms and clears the flag.
                    if ( (pcent > 0.995f) || (remaining < 30000) ) {
                        if ( !this.endWarningShown ) {
                            // Show the end warning once
                            mediaAdapter.showEndWarning();
                            this.endWarningShown = true;
                        }
                    }
                    else {
                        this.endWarningShown = false;
                    }
                }
            }

            // Stream active, update in 1sec
            this.handler.postDelayed( this.checkPlaybackRunnable, 1000 );
        }
    }

    /**
     * Current media time range
     */
    private AdTiming mediaTimeRange;

    /**
     * Replaces the whole subtitle text with the given cue's text.
     */
    public void setSubtitle( VideoPlayer.TimedTextCue cues ) {
        this.subtitleLayer.setText( cues.getText() );
    }

    /**
     * Only acts once a brightness gesture or a brightness read has created the helper.
     */
    public void stopBrightness() {
        if ( this.brightnessHelper != null ) {
            this.brightnessHelper.resetBrightness();
        }
    }

    /**
     * Creates the brightness helper from the hosting activity on first use.
     */
    private void setBrightness( float brightness ) {
        if ( this.brightnessHelper == null ) {
            this.brightnessHelper = ScreenBrightnessHelper.forActivity( this.getSFRTvActivity().getActivity() );
        }
        this.brightnessHelper.setBrightness( brightness );
    }

    /**
     * Panel state management
     */

    private PanelState panelState = PanelState.CLOSE;

    /**
     * OPENING and CLOSING exist only while setLeftMenuOpen runs; the calls it makes in between
     * read them through isMenuOpen.
     */
    private enum PanelState {
        CLOSE, OPENING, OPEN, CLOSING
    }

    /**
     * OPENING counts as open and CLOSING as closed, which decides how setMediaControlsVisibility
     * treats the requests made inside setLeftMenuOpen.
     */
    public boolean isMenuOpen() {
        boolean result = false;
        switch ( this.panelState ) {
            case OPENING:
            case OPEN:
                result = true;
                break;
            case CLOSING:
            case CLOSE:
                result = false;
        }
        return result;
    }

    /**
     * The transitional state is set before the controls call and the final state after it. While
     * opening, OPENING makes the hide win over a cast or idle override; while closing, CLOSING
     * lets the show request through instead of being turned into a hide. The gesture handler goes
     * to ABSOLUTE when opening and NONE when closing, the options panel is hidden either way, and
     * the adapter hears about the new state last.
     */
    public void setLeftMenuOpen( boolean open ) {
        if ( open ) {
            this.panelState = PanelState.OPENING;

            this.gestureController.setState( MediaGestureHandler.GestureState.ABSOLUTE );
            this.leftPanel.setVisibility( VISIBLE );

            progressLayer.setVisibility( GONE );
            // Hide controls
            this.setMediaControlsVisibility( ControlsVisibility.HIDE_WITHOUT_DELAY );
            this.optionsPanel.setVisibility( GONE );

            this.panelState = PanelState.OPEN;
        }
        else {
            this.panelState = PanelState.CLOSING;

            this.gestureController.setState( MediaGestureHandler.GestureState.NONE );
            this.leftPanel.setVisibility( GONE );

            // Show controls
            this.setMediaControlsVisibility( ControlsVisibility.SHOW_WITH_DELAYED_HIDE );

            this.optionsPanel.setVisibility( GONE );

            this.panelState = PanelState.CLOSE;
        }

        this.getLeftMenuAdapter().setOpened( this.leftPanelContainer, open );
    }

    /*

    [PUBLIC API]

     */

    public boolean isOptionsPanelVisible() {
        return this.optionsPanel.getVisibility() == VISIBLE;
    }

    public void resetOptionsPanel() {
        this.optionsPanel.hide();
    }

    /**
     * The error stays until hideError; it does not change the visibility of the controls or their
     * timers.
     */
    public void showError( String message ) {
        this.errorLayer.setVisibility( VISIBLE );
        this.errorText.setText( message );
        this.errorText.setVisibility( VISIBLE );
    }

    public void hideError() {
        this.errorLayer.setVisibility( GONE );
        this.errorText.setText( "" );
        this.errorText.setVisibility( GONE );
    }

    public void setApp( SFRTvApplication app ) {
        this.app = app;
    }

    /*

    [PRIVATE CALLBACKS]

     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick( View v ) {
            // Availability is checked again at click time, because setLeftMenuAdapter can replace
            // the adapter after the listener was attached.
            if ( v.getId() == R.id.overlay_menu_open_action ) {
                if ( MediaPlayerControllerView.this.getLeftMenuAdapter().isAvailable() ) {
                    MediaPlayerControllerView.this.setLeftMenuOpen( true );
                }
            }
            else if ( v.getId() == R.id.top_right_request_pip_action ) {
                MediaPlayerControllerView.this.getMediaAdapter().onMediaAction( MediaAdapter.MediaAction.PIP );
            }
            else if ( v.getId() == R.id.top_right_generic_button ) {
                // Same mapping as the top-panel corner: 1 sends ORIENTATION, anything else sends
                // CLOSE.
                switch (topRightButtonType) {
                    case 1:
                        MediaPlayerControllerView.this.getMediaAdapter().onMediaAction( MediaAdapter.MediaAction.ORIENTATION );
                        break;
                    case 0:
                    default:
                        MediaPlayerControllerView.this.getMediaAdapter().onMediaAction( MediaAdapter.MediaAction.CLOSE );
                        break;
                }
            }
            else if ( v.getId() == R.id.overlay_options_media_quality_action ) {
                // Each option button opens its page of the options panel, hides the center button
                // and hides the controls at once.
                MediaPlayerControllerView.this.optionsPanel.show( MediaOptionsPanelView.PanelType.QUALITY );
                MediaPlayerControllerView.this.setCenterMediaControlVisible( false );
                MediaPlayerControllerView.this.setMediaControlsVisibility( ControlsVisibility.HIDE_WITHOUT_DELAY );
            }
            else if ( v.getId() == R.id.overlay_options_media_audio_action ) {
                MediaPlayerControllerView.this.optionsPanel.show( MediaOptionsPanelView.PanelType.AUDIO_TRACKS );
                MediaPlayerControllerView.this.setCenterMediaControlVisible( false );
                MediaPlayerControllerView.this.setMediaControlsVisibility( ControlsVisibility.HIDE_WITHOUT_DELAY );
            }
            else if ( v.getId() == R.id.overlay_options_media_subtitle_action ) {
                MediaPlayerControllerView.this.optionsPanel.show( MediaOptionsPanelView.PanelType.SUBTITLE_TRACKS );
                MediaPlayerControllerView.this.setCenterMediaControlVisible( false );
                MediaPlayerControllerView.this.setMediaControlsVisibility( ControlsVisibility.HIDE_WITHOUT_DELAY );
            }
            else if ( v.getId() == R.id.overlay_media_control_action ) {
                // PAUSE calls setPlaying(false) and IDLE calls setPlaying(true), each followed by
                // a fresh 4 s auto-hide. PLAY pauses and cancels the auto-hide, so the overlay
                // stays up while paused. LOADING and other states do nothing.
                switch ( MediaPlayerControllerView.this.getMediaAdapter().getPlayState() ) {
                    case PAUSE:
                        MediaPlayerControllerView.this.getMediaAdapter().setPlaying( false );
                        MediaPlayerControllerView.this.setCenterMediaControlVisible( true );
                        MediaPlayerControllerView.this.scheduleHide();
                        break;
                    case IDLE:
                        MediaPlayerControllerView.this.getMediaAdapter().setPlaying( true );
                        MediaPlayerControllerView.this.setCenterMediaControlVisible( true );
                        MediaPlayerControllerView.this.scheduleHide();
                        break;
                    case PLAY:
                        MediaPlayerControllerView.this.getMediaAdapter().pause();
                        MediaPlayerControllerView.this.setCenterMediaControlVisible( true );
                        MediaPlayerControllerView.this.cancelHideCallbacks();
                        break;
                }
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch( View v, MotionEvent event ) {
            if ( v.getId() == R.id.overlay_menu_open_action ) {
                switch ( event.getActionMasked() ) {
                    case MotionEvent.ACTION_DOWN:
                        if ( MediaPlayerControllerView.this.getLeftMenuAdapter().isAvailable() ) {
                            MediaPlayerControllerView.this.setLeftMenuOpen( true );
                        }
                        break;
                }
            }
            return false;
        }
    };

    /**
     * Gives the gesture handler sizes and current values and receives the gesture results. Seek
     * gestures only preview through seekTo and commit in onSeekEnd. Volume, brightness and zoom
     * apply at once, update the progress layer, hide the center button and restart the auto-hide.
     */
    public final MediaGestureHandler.GestureTarget gestureListener = new MediaGestureHandler.GestureTarget() {

        @Override
        public int getWidth() {
            return MediaPlayerControllerView.this.getWidth();
        }

        @Override
        public int getHeight() {
            return MediaPlayerControllerView.this.getHeight();
        }

        @Override
        public int getPosition() {
            // The position comes from the active bar rather than the adapter, so it matches what
            // seekTo previewed; onSeekEnd reads the same value to commit.
            return MediaPlayerControllerView.this.getBarProgress();
        }

        @Override
        public int getDuration() {
            return MediaPlayerControllerView.this.getMediaAdapter().getDurationMs();
        }

        @Override
        public int getVideoWidth() {
            return MediaPlayerControllerView.this.getMediaAdapter().getStartOffset();
        }

        @Override
        public int getVolume() {
            return MediaPlayerControllerView.this.getMediaAdapter().getVolumeControl().getFallbackMode();
        }

        @Override
        public int getMaxVolume() {
            return MediaPlayerControllerView.this.getMediaAdapter().getVolumeControl().getMode();
        }

        @Override
        public float getBrightness() {
            // Creates the same helper setBrightness uses, so reads and writes go through one
            // instance.
            if ( MediaPlayerControllerView.this.brightnessHelper == null ) {
                MediaPlayerControllerView.this.brightnessHelper = ScreenBrightnessHelper.forActivity( MediaPlayerControllerView.this.getSFRTvActivity().getActivity() );
            }
            return MediaPlayerControllerView.this.brightnessHelper.getBrightness();
        }

        @Override
        public float getMaxBrightness() {
            // Brightness is handled on a 0 to 1 scale.
            return 1f;
        }

        @Override
        public void onStateChanged( MediaGestureHandler.GestureState oldState, MediaGestureHandler.GestureState newState ) {
            // The progress layer always mirrors the new gesture state.
            progressLayer.setTouchMode( newState );
            if ( newState == MediaGestureHandler.GestureState.SEEK ) {

                // The bar and mediaTimeRange are refreshed while the flag is still on, and only
                // then is the flag turned off; the other order would skip this refresh. With the
                // flag off, the 1 s refresh no longer moves the bar during the drag. Leaving SEEK
                // for any other state turns it back on.
                MediaPlayerControllerView.this.updateProgress();

                MediaPlayerControllerView.this.setMediaControlsVisibility( ControlsVisibility.LOCK_SHOW_BOTTOM );
                MediaPlayerControllerView.this.setNotifyProgressChangedToProgressLayer( false );
            }
            else {

                MediaPlayerControllerView.this.setNotifyProgressChangedToProgressLayer( true );
            }
        }

        @Override
        public void onAbsoluteStart( int deltaX, int deltaY ) {
            // Absolute-gesture callbacks reach the left menu adapter only while the menu is open
            // or opening.
            if ( MediaPlayerControllerView.this.isMenuOpen() ) {
                MediaPlayerControllerView.this.getLeftMenuAdapter().onGestureMove( MediaPlayerControllerView.this.leftPanelContainer, deltaX, deltaY );
            }
        }

        @Override
        public void onAbsoluteMove( int deltaX, int deltaY, int deltaXMax, int deltaYMax ) {
            if ( MediaPlayerControllerView.this.isMenuOpen() ) {
                // ENABLED and DISABLED ignore the current deltas and size the container to the
                // maximum values.
                MediaPlayerControllerView.this.getLeftMenuAdapter().setLayoutBounds( MediaPlayerControllerView.this.leftPanelContainer, deltaX, deltaY, deltaXMax, deltaYMax );
            }
        }

        @Override
        public void onAbsoluteEnd( int deltaX, int deltaY, int deltaXMax, int deltaYMax ) {
            if ( MediaPlayerControllerView.this.isMenuOpen() ) {
                MediaPlayerControllerView.this.getLeftMenuAdapter().onLayoutDelta( MediaPlayerControllerView.this.leftPanelContainer, deltaX, deltaY, deltaXMax, deltaYMax );
            }
        }

        // Previews a seek without moving playback. It refreshes the bar maximum, shows the target
        // and the signed distance on the progress layer, and draws the bar from a temporary
        // AdTiming built on the stored range's start. For LINEAR ranges the second value is start
        // plus progress, so a range starting at 1,000,000 with progress 60,000 previews 1,060,000.
        @Override
        public void seekTo( int progress, long duration ) {
            long mediaMax = MediaPlayerControllerView.this.getMediaAdapter().getDurationMs();
            MediaPlayerControllerView.this.setBarMax( mediaMax );
            if ( MediaPlayerControllerView.this.mediaTimeRange.getType() == AdTiming.AdType.LINEAR ) {
                progressLayer.showSeekProgress( DateUtils.formatDayMonthTime( MediaPlayerControllerView.this.mediaTimeRange.getStartMs( TimeUnit.MILLISECONDS ) + progress ), DateUtils.formatClockOptionalSign( duration, true ) );

                AdTiming timeRange = new AdTiming( MediaPlayerControllerView.this.mediaTimeRange.getStartMs( TimeUnit.MILLISECONDS ),
                                                   MediaPlayerControllerView.this.mediaTimeRange.getStartMs( TimeUnit.MILLISECONDS ) + progress,
                                                   TimeUnit.MILLISECONDS,
                                                   MediaPlayerControllerView.this.mediaTimeRange.getType() );
                MediaPlayerControllerView.this.updateProgressBar( timeRange, duration );
            }
            else {
                progressLayer.showSeekProgress( DateUtils.formatClock( progress ), DateUtils.formatClockOptionalSign( duration, true ) );

                AdTiming timeRange = new AdTiming( MediaPlayerControllerView.this.mediaTimeRange.getStartMs( TimeUnit.MILLISECONDS ),
                                                   progress,
                                                   TimeUnit.MILLISECONDS,
                                                   MediaPlayerControllerView.this.mediaTimeRange.getType() );
                MediaPlayerControllerView.this.updateProgressBar( timeRange, duration );
            }
            // The center button stays hidden and the auto-hide stays cancelled for the rest of the
            // drag; onSeekEnd schedules the hide again.
            MediaPlayerControllerView.this.setCenterMediaControlVisible( false );
            MediaPlayerControllerView.this.cancelHideCallbacks();

        }

        @Override
        public void onSeekEnd() {
            // Commits the previewed position read back from the bar, adding the range start for
            // LINEAR ranges the same way the seek listeners do.
            if ( MediaPlayerControllerView.this.mediaTimeRange.getType() == AdTiming.AdType.LINEAR ) {
                MediaPlayerControllerView.this.getMediaAdapter().seekTo( MediaPlayerControllerView.this.mediaTimeRange.getStartMs( TimeUnit.MILLISECONDS ) + MediaPlayerControllerView.this.getBarProgress() );
            }
            else {
                MediaPlayerControllerView.this.getMediaAdapter().seekTo( MediaPlayerControllerView.this.getBarProgress() );
            }
            MediaPlayerControllerView.this.scheduleHide();
        }

        @Override
        public void setBrightness( float brightness ) {
            float value = brightness;
            // Applied brightness has a floor of 0.01, but the layer shows the raw value: 0.005
            // applies 0.01 and displays 0, while 0.5 applies and displays 50.
            if ( value < 0.01f ) {
                value = 0.01f;
            }
            MediaPlayerControllerView.this.setBrightness( value );

            progressLayer.setMaxBrightness( (int) (this.getMaxBrightness() * 100) );
            progressLayer.setBrightness( (int) (brightness * 100) );

            MediaPlayerControllerView.this.setCenterMediaControlVisible( false );
            MediaPlayerControllerView.this.scheduleHide();
        }

        @Override
        public void setVolume( int volume ) {
            // The layer's maximum is read again from the adapter's volume store on every change.
            MediaPlayerControllerView.this.getMediaAdapter().getVolumeControl().setMode( volume );

            progressLayer.setMaxVolume( this.getMaxVolume() );
            progressLayer.setVolume( volume );

            MediaPlayerControllerView.this.setCenterMediaControlVisible( false );
            MediaPlayerControllerView.this.scheduleHide();
        }

        @Override
        public void setZoom( double zoom ) {
            MediaPlayerControllerView.this.getMediaAdapter().setZoom( zoom );

            // Zoom is shown as a percentage: 1.5 becomes 150.
            progressLayer.setZoom( (int) (100 * zoom) );

            MediaPlayerControllerView.this.setCenterMediaControlVisible( false );
            MediaPlayerControllerView.this.scheduleHide();
        }

        // Three outcomes. An open menu closes when the overlay is dismissable; otherwise, controls
        // that are visible get hidden; otherwise setLeftMenuOpen(false) runs, which also shows the
        // controls with the 4 s auto-hide.
        @Override
        public void onGestureEnd() {
            // Left panel closed if visible
            if ( MediaPlayerControllerView.this.isMenuOpen() && MediaPlayerControllerView.this.overlayDismissable ) {
                MediaPlayerControllerView.this.setLeftMenuOpen( false );
            }
            else if ( MediaPlayerControllerView.this.bottomPanel.getVisibility() == VISIBLE ) {
                // Overlay visible, hide it
                MediaPlayerControllerView.this.setMediaControlsVisibility( ControlsVisibility.HIDE_WITHOUT_DELAY );
            }
            else {
                // Overlay hidden, close the menu
                MediaPlayerControllerView.this.setLeftMenuOpen( false );
            }
        }

        @Override
        public void onSkipForward() {
            // A forward skip opens the menu when it is available; a backward skip behaves like the
            // end of a gesture.
            if ( MediaPlayerControllerView.this.getLeftMenuAdapter().isAvailable() ) {
                MediaPlayerControllerView.this.setLeftMenuOpen( true );
            }
        }

        @Override
        public void onSkipBackward() {
            this.onGestureEnd();
        }

    };

    /**
     * Contract between the overlay and the player. Times are in milliseconds, and seekTo takes an
     * absolute position; the overlay adds the range start itself for LINEAR time ranges.
     * getPlayState drives the center button and the control overrides, and isPlaybackActive
     * decides whether the end-of-playback check keeps running.
     */
    public interface MediaAdapter {

        enum MediaAction {
            CLOSE, PIP, ORIENTATION
        }

        SFRStream getStream();

        void onStart();

        void onMediaAction( MediaAction action );

        void setPlaying( boolean playState );

        void onBack();

        void pause();

        void seekTo( long position );

        int getDurationMs();

        AdTiming getTimeRange();

        SFRCommonType.VIDEO_PIXEL_QUALITY getQuality();

        int getStartOffset();

        AdMetadata getTrackList();

        List<SFRCommonType.VIDEO_PIXEL_QUALITY> getAvailableQualities();

        SFRCommonType.VIDEO_PIXEL_QUALITY getDefaultQuality();

        void setQuality( SFRCommonType.VIDEO_PIXEL_QUALITY quality );

        VideoPlayer.PlayerState getPlayState();

        void onControlsHidden();

        boolean isPlaybackActive();

        void showEndWarning();

        void onPlaybackEnd();

        ModeStore getVolumeControl();

        void setZoom( double zoom );

        /**
         * Inert adapter used while none is set: it reports LOADING, inactive playback, and no
         * stream, quality or tracks, and it ignores every command. Its fixed timing values let the
         * progress code run: a 20-minute duration (1,200,000 ms) and a non-linear range built from
         * 0 and 600,000 ms.
         */
        MediaAdapter EMPTY = new MediaAdapter() {

            @Override
            public VideoPlayer.PlayerState getPlayState() {
                return VideoPlayer.PlayerState.LOADING;
            }

            @Override
            public void onStart() {
                // Doing nothing
            }

            @Override
            public void onMediaAction( MediaAction action ) {
                // Doing nothing
            }

            @Override
            public void onBack() {
                // Doing nothing
            }

            @Override
            public void pause() {
                // Doing nothing
            }

            @Override
            public void setPlaying( boolean playing ) {
                // Doing nothing
            }

            @Override
            public SFRStream getStream() {
                return null;
            }

            @Override
            public void seekTo( long positionMs ) {
                // Doing nothing
            }

            @Override
            public int getDurationMs() {
                return 20 * 60 * 1000;
            }

            @Override
            public AdTiming getTimeRange() {
                return new AdTiming( 0, (10 * 60 * 1000), TimeUnit.MILLISECONDS, AdTiming.AdType.NON_LINEAR );
            }

            @Override
            public int getStartOffset() {
                return 0;
            }

            @Override
            public SFRCommonType.VIDEO_PIXEL_QUALITY getQuality() {
                return null;
            }

            @Override
            public void setQuality( SFRCommonType.VIDEO_PIXEL_QUALITY quality ) {
                // Doing nothing
            }

            @Override
            public AdMetadata getTrackList() {
                return null;
            }

            @Override
            public List<SFRCommonType.VIDEO_PIXEL_QUALITY> getAvailableQualities() {
                // Returns a new seven-entry list on each call. updateOptionsButtons reads the
                // stored adapter rather than EMPTY, so this list never makes the quality button
                // appear.
                List<SFRCommonType.VIDEO_PIXEL_QUALITY> videoPixelQualityList = new ArrayList<>();
                videoPixelQualityList.add( SFRCommonType.VIDEO_PIXEL_QUALITY._144p );
                videoPixelQualityList.add( SFRCommonType.VIDEO_PIXEL_QUALITY._234p );
                videoPixelQualityList.add( SFRCommonType.VIDEO_PIXEL_QUALITY._360p );
                videoPixelQualityList.add( SFRCommonType.VIDEO_PIXEL_QUALITY._480p );
                videoPixelQualityList.add( SFRCommonType.VIDEO_PIXEL_QUALITY._720p );
                videoPixelQualityList.add( SFRCommonType.VIDEO_PIXEL_QUALITY._720p_PLUS );
                videoPixelQualityList.add( SFRCommonType.VIDEO_PIXEL_QUALITY._1080p );
                return videoPixelQualityList;
            }

            @Override
            public SFRCommonType.VIDEO_PIXEL_QUALITY getDefaultQuality() {
                return SFRCommonType.VIDEO_PIXEL_QUALITY._720p;
            }

            @Override
            public void onControlsHidden() {
                // Doing nothing
            }

            @Override
            public boolean isPlaybackActive() {
                return false;
            }

            @Override
            public void showEndWarning() {
                // Doing nothing
            }

            @Override
            public void onPlaybackEnd() {
                // Doing nothing
            }

            @Override
            public ModeStore getVolumeControl() {

                // A new volume store on each call, with fallback mode 0 and mode 100; writes to it
                // are ignored.
                return new ModeStore() {
                    @Override
                    public int getFallbackMode() {
                        return 0;
                    }

                    @Override
                    public int getMode() {
                        return 100;
                    }

                    @Override
                    public void setMode( int volume ) {
                        // Do nothing
                    }
                };
            }

            @Override
            public void setZoom( double zoom ) {
                // Do nothing
            }
        };

    }

    /**
     * Lets the host drive the left menu: setOpened follows each open or close, and the three
     * gesture methods receive drag deltas while the menu is open.
     */
    public interface LeftMenuAdapter {

        void setOpened( ViewGroup contentContainer, boolean opened );
        boolean isAvailable();

        void setLayoutBounds( ViewGroup contentContainer, int width, int height, int maxWidth, int maxHeight );
        void onGestureMove( ViewGroup contentContainer, int deltaX, int deltaY );
        void onLayoutDelta( ViewGroup contentContainer, int deltaX, int deltaY, int deltaXMax, int deltaYMax );

        /**
         * ENABLED and DISABLED behave the same except for isAvailable: both size the container to
         * the maximum bounds on each drag move and ignore the other callbacks.
         */
        LeftMenuAdapter ENABLED = new LeftMenuAdapter() {

            @Override
            public void setOpened( ViewGroup contentContainer, boolean opened ) {
            }

            @Override
            public boolean isAvailable() {
                return true;
            }

            @Override
            public void setLayoutBounds( ViewGroup contentContainer, int width, int height, int maxWidth, int maxHeight ) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( maxWidth, maxHeight );
                contentContainer.setLayoutParams( lp );
            }

            @Override
            public void onGestureMove( ViewGroup contentContainer, int deltaX, int deltaY ) {
            }

            @Override
            public void onLayoutDelta( ViewGroup contentContainer, int deltaX, int deltaY, int deltaXMax, int deltaYMax ) {
            }
        };

        LeftMenuAdapter DISABLED = new LeftMenuAdapter() {

            @Override
            public void setOpened( ViewGroup contentContainer, boolean opened ) {
            }

            @Override
            public boolean isAvailable() {
                return false;
            }

            @Override
            public void setLayoutBounds( ViewGroup contentContainer, int width, int height, int maxWidth, int maxHeight ) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( maxWidth, maxHeight );
                contentContainer.setLayoutParams( lp );
            }

            @Override
            public void onGestureMove( ViewGroup contentContainer, int deltaX, int deltaY ) {
            }

            @Override
            public void onLayoutDelta( ViewGroup contentContainer, int deltaX, int deltaY, int deltaXMax, int deltaYMax ) {
            }
        };

    }

    /**
     * Owns the notification views inside the overlay. Its constructor maps them and hides the
     * panel, hideNotification slides the panel out and then hides the controls, and release clears
     * the outer adapter and any pending hide.
     */
    private class NotificationPanel {

        private final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger( NotificationPanel.class );

        private ViewGroup panel;

        private ImageView closeButton;
        private TextView titleView;
        private TextView descriptionView;
        private ViewGroup buttonsContainer;
        private TextView cancelButton;
        private TextView okButton;

        public NotificationPanel( ViewGroup panel ) {
            this.panel = panel;

            // Map views
            this.closeButton = (ImageView) panel.findViewById( R.id.notification_panel_close );
            this.closeButton.setOnClickListener( this.clickListener );
            this.titleView = (TextView) panel.findViewById( R.id.notification_panel_title );
            this.descriptionView = (TextView) panel.findViewById( R.id.notification_panel_description );
            this.buttonsContainer = (ViewGroup) panel.findViewById( R.id.notification_panel_buttons );
            this.cancelButton = (TextView) panel.findViewById( R.id.notification_panel_button_cancel );
            this.cancelButton.setOnClickListener( this.clickListener );
            this.okButton = (TextView) panel.findViewById( R.id.notification_panel_button_ok );
            this.okButton.setOnClickListener( this.clickListener );

            this.panel.setVisibility( GONE );
        }

        public void release() {
            // Releasing the panel also detaches the outer view's media adapter, along with the
            // options panel's adapter.
            MediaPlayerControllerView.this.setMediaAdapter( null );
            MediaPlayerControllerView.this.handler.removeCallbacks( this.hideRunnable );
        }

        private Runnable hideRunnable = new Runnable() {

            @Override
            public void run() {
                hideNotification();
            }

        };

        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                if ( v.getId() == R.id.notification_panel_close
                        || v.getId() == R.id.notification_panel_button_cancel
                        || v.getId() != R.id.notification_panel_button_ok ) {
                    // No action bound to the notification buttons
                }
            }

        };

        private void hideNotification() {
            // Slides the panel right by its own width over 3,000 ms. AnimationHelper skips views
            // that are not VISIBLE, so when the panel is already hidden nothing happens, including
            // the controls hide.
            AnimationHelper.slideView( this.panel, 3000, 0, 1, 0, 0, new Runnable() {
                @Override
                public void run() {
                    MediaPlayerControllerView.this.setMediaControlsVisibility( ControlsVisibility.HIDE_WITHOUT_DELAY );
                    NotificationPanel.this.panel.setVisibility( GONE );
                }
            } );
        }

    }

    /**
     * Modes for setMediaControlsVisibility. LOCK_SHOW, SHOW_WITH_SYSTEM_UI and LOCK_SHOW_LOADING
     * show the controls without a timer, and SHOW_WITH_DELAYED_HIDE shows them with the 4 s timer.
     * UNLOCK_SHOW is handled as SHOW_WITH_DELAYED_HIDE, HIDE_WITHOUT_DELAY animates out and
     * notifies the adapter, and LOCK_SHOW_BOTTOM shows only the bottom panel.
     */
    public enum ControlsVisibility {
        LOCK_SHOW,
        SHOW_WITH_SYSTEM_UI,
        SHOW_WITH_DELAYED_HIDE,
        HIDE_WITHOUT_DELAY,
        UNLOCK_SHOW,
        LOCK_SHOW_BOTTOM,
        LOCK_SHOW_LOADING
    }

}
