package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.theme.helper.MenuItemHelper;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.background.pip.AnimatedPipHandler;
import com.welvelia.android.tv.root.background.pip.PIPService;
import com.welvelia.android.tv.root.background.pip.PipTouchHandler;
import com.welvelia.android.tv.root.background.pip.PipTouchHandler2;
import com.welvelia.android.tv.root.helpers.DisplayHelper;
import com.welvelia.android.tv.root.helpers.SearchBarController;
import com.welvelia.android.tv.root.view.VideoPlayer;
import com.welvelia.android.tv.root.view.controller.LiveTvFragment;
import com.welvelia.android.tv.root.view.widget.CastPlayerListener;
import com.welvelia.android.tv.root.view.widget.LiveMiniGuideView;
import com.welvelia.android.tv.root.view.widget.MediaPlayerControllerView;
import com.welvelia.android.tv.root.view.widget.ThematicAdapter;
import com.welvelia.android.tv.root.view.widget.TvGenericChannelSelectorView;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Overlay used in live TV to handle controllers and other elements
 * like loading, error, etc..
 * This overlay is used in different modes.
 */
public class Overlay implements ViewProvider {
    /** Log tag */
    private static final Logger log = LoggerFactory.getLogger(Overlay.class);

    /** Current view state */
    private ViewState viewState = ViewState.SHOWN;

    /** Root view */
    private ViewGroup rootView;

    /** Video container view */
    private ViewGroup videoView;

    /** Screen mode controller, depending on the screen mode */
    private ScreenModeController screenModeController;

    /** Portrait mode layout */
    private PortraitLayout portraitLayout;

    /* Landscape mode layout */
    private LandscapeLayout landscapeLayout;

    /** Activity reference */
    private Activity activity;

    /** PiP mode listener */
    private PipModeListener pipModeListener = null;

    /** Screen listener */
    private ScreenListener screenListener;

    /** Generic channel event listener */
    private TvGenericChannelSelectorView.TvGenericChannelSelectorListener channelSelectorListener = null;

    /** Reference to the channel/program provider */
    private SoftReference<LiveTvFragment.LiveState> channelProviderRef;

    /** Reference to the miniguide listener */
    private SoftReference<CastPlayerListener> miniGuideRef;

    /** External toolbar */
    private Toolbar externalToolbar;

    /** Live toolbar */
    private Toolbar liveToolbar;

    /* Presenter ref */
    protected SoftReference<BezelThemeDelegate> presenterRef;
    protected BezelThemeDelegate.DrawerBezelListener presenterHandle=null;

    /** SFR TV application */
    private SFRTvApplication app;

    /** Handler */
    private final Handler handler = new Handler();

    /**
     * Constructor
     * @param inflater The inflater
     * @param container The container
     * @param app The application object
     * @param activity The owning activity
     * @param screenListener Reference to the screen listener
     */
    public Overlay(LayoutInflater inflater, final ViewGroup container, SFRTvApplication app, final Activity activity, ScreenListener screenListener) {
        this.activity=activity;
        this.app = app;
        this.screenListener = screenListener;

        // Screen mode controller, based on the zoom mode
        switch (PipTouchHandler.zoomMode) {
            case FREE_NO_ZOOM:
            case FREE_WITH_ZOOM:
                screenModeController = new MainController();
                break;
            case YOUTUBE_LIKE:
                screenModeController = new PipController();
                break;
        }

        // Main container
        rootView = (ViewGroup)inflater.inflate(R.layout.tv_live_screen, container, false);

        // Live toolbar
        liveToolbar = (Toolbar)rootView.findViewById(R.id.live_portrait_toolbar);

        // Apply the orientation once laid out
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ViewTreeObserver obs = activity.getWindow().getDecorView().getViewTreeObserver();
                if (obs.isAlive()) {
                    obs.removeOnGlobalLayoutListener(this);
                }

                // A tablet is always treated as portrait, whatever its orientation.
                boolean isPortrait = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        || SystemBarPadding.isTablet(activity);
                applyOrientationTouch(isPortrait);
            }
        });
        videoView = (ViewGroup)rootView.findViewById(R.id.video_view);

        // Controls setup
        portraitLayout = new PortraitLayout(inflater);
        landscapeLayout = new LandscapeLayout();
        refreshPanels();
    }

    /**
     * Set the screen listener
     * @param screenListener the new screen listener
     */
    public void setScreenListener(ScreenListener screenListener) {
        this.screenListener = screenListener;
    }

    /**
     * Setup the toolbar
     * @param toolbar The toolbar
     */
    private void setupToolbar(Toolbar toolbar) {
        MainView mainView = (MainView)activity;

        // Inflate the menu resource for the toolbar
        toolbar.inflateMenu(R.menu.menu_tv_live);

        // Setup toolbar menu items
        Menu menu = toolbar.getMenu();
        MenuItem menuItem = menu.findItem(R.id.tv_menu_pip);
        MenuItemHelper.applyMenuItemStyle(activity, menuItem);

        // The companion item stays in the menu, and is only hidden, when companion is disabled.
        if (app.getServiceProvider().getFeatureConfig().isCompanionEnabled()) {
            menuItem = menu.findItem(R.id.tv_menu_companion);
            MenuItemHelper.applyMenuItemStyle(activity, menuItem);
        } else {
            menuItem = menu.findItem(R.id.tv_menu_companion);
            menuItem.setVisible(false);
        }

        // Setup cast button
        app.getServiceProvider().getCastService().getMenuItem(menu, R.id.media_route_live_menu_item);

        // Setup search
        if (mainView.getTvApplication().getServiceProvider().getFeatureConfig().isSearchEnabled()) {
            SearchBarController.getInstance(activity).attachSearch(activity, menu, R.id.action_search);
        } else {
            // The search item may be missing from the menu, hence the null check.
            MenuItem searchMenu = menu.findItem(R.id.action_search);
            if (searchMenu != null) {
                searchMenu.setVisible(false);
            }
        }

        // Setup toolbar menu item listener
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Pip menu item management
                if (item.getItemId() == R.id.tv_menu_pip) {
                    // Switch modes
                    ScreenModeController.ScreenMode mode = screenModeController.getMode();
                    // The overlay does not switch modes itself. It asks the listener, and that
                    // only from MAIN or PIP. The item is consumed even when no listener is set.
                    if (pipModeListener != null) {
                        switch (mode) {
                            case MAIN:
                                pipModeListener.onPipModeChanged(true);
                                break;
                            case PIP:
                                pipModeListener.onPipModeChanged(false);
                                break;
                        }
                    }
                    return true;
                }

                // Other menu items
                return activity.onOptionsItemSelected(item);
            }
        });

        /* Presenter support */
        BezelThemeDelegate presenter = mainView.getThemeHelper();
        // The handle is kept so that release can remove the same bezel listener. release skips
        // this if the soft-referenced presenter has been collected.
        presenterHandle = presenter.attachToolbar(toolbar);
        presenter.addLeftBezelListener(presenterHandle);
        presenterRef = new SoftReference<BezelThemeDelegate>(presenter);
    }

    /**
     * Set the PiP listener
     * @param pipModeListener the new PiP listener
     * @param externalToolbar The external toolbar used in PiP mode
     */
    public void setPipModeListener(PipModeListener pipModeListener, Toolbar externalToolbar) {
        this.pipModeListener = pipModeListener;
        this.externalToolbar = externalToolbar;

        // Setup toolbar
        if (externalToolbar != null) {
            // With an external toolbar, the local one is hidden and its click listener removed.
            // currentToolbar then returns the external toolbar for every later show, hide and menu
            // update.
            setupToolbar(this.externalToolbar);

            // Disable the local toolbar
            liveToolbar.setVisibility(View.GONE);
            liveToolbar.setOnMenuItemClickListener(null);
        } else {
            setupToolbar(liveToolbar);
        }
    }

    /**
     * Get the current Toolbar
     * @return the current toolbar
     */
    private Toolbar currentToolbar() {
        return (externalToolbar != null) 
        ? externalToolbar
        : liveToolbar;
    }

    /**
     * Hide or show the top toolbar
     * @param hidden true to hide the toolbar, false to show it
     */
    public void setToolbarHidden(boolean hidden) {
        // The toolbar can only be hidden in MAIN and LANDSCAPE. Every other mode (PIP, OUT, UNDEF)
        // turns a hide request into a show, then falls through into the MAIN logic. LANDSCAPE
        // always hides at once, without a fade.
        switch (screenModeController.getMode()) {
            default: // Outside main and landscape modes the toolbar is always shown
                if (hidden) {
                    hidden = false;
                }
                // fall through
            case MAIN:
                if (hidden) {
                    switch (viewState) {
                        case SHOWN:
                        case SHOWING:
                            // Fade out top bar
                            MediaPlayerControllerView.AnimationHelper.fadeView(currentToolbar(), 1, 0, new Runnable() {
                                @Override
                                public void run() {
                                    setViewState(ViewState.HIDE);
                                    currentToolbar().setVisibility(View.GONE);
                                }
                            });
                            break;
                    }
                    // The state becomes HIDING straight after the fade is started. A show request
                    // arriving during the fade therefore takes the fade-in branch.
                    setViewState(ViewState.HIDING);
                } else {
                    switch (viewState) {
                        case HIDE:
                        case HIDING:
                            // Fade in top bar
                            currentToolbar().setVisibility(View.VISIBLE);
                            MediaPlayerControllerView.AnimationHelper.fadeView(currentToolbar(), 0, 1, new Runnable() {
                                @Override
                                public void run() {
                                    setViewState(ViewState.SHOWN);
                                }
                            });
                            break;
                    }
                    // As on the hide side, SHOWING is set right after the fade is started. SHOWN
                    // is only reached when the fade-in completes.
                    setViewState(ViewState.SHOWING);
                }
                break;
            case LANDSCAPE: // Dismiss top bar
                setViewState(ViewState.HIDE);
                currentToolbar().setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Reset to main mode
     */
    public void showMainMode() {
        screenModeController.resetToMain();
    }

    /**
     * Set PiP menu option visibility
     * @param visible true to show the PiP menu option, false otherwise
     */
    public void setPipOptionVisible(boolean visible) {
        screenModeController.setDragEnabled(visible);
        portraitLayout.setPipMenuVisible(visible);
    }

    /**
     * Switch to PiP mode
     * @param pip true to switch in PiP mode, false to switch to main mode
     */
    public void setPipMode(boolean pip) {
        if (pip) {
            screenModeController.setMode(ScreenModeController.ScreenMode.PIP);
        } else {
            screenModeController.setMode(ScreenModeController.ScreenMode.MAIN);
        }

    }

    /**
     * Show snackbar
     * @param text the text to display
     * @param duration the duration time (Snackbar.LENGTH_SHORT/LENGTH_LONG)
     */
    public void showSnackbar(CharSequence text, int duration) {
        Snackbar bar = Snackbar.make(rootView, text, duration);
        SystemBarPadding.applySnackbarInset(bar);
        bar.show();
    }

    /**
     * Set the subtitle source
     * @param subtitle the subtitle to display
     */
    public void setSubtitle(VideoPlayer.TimedTextCue subtitle) {
        landscapeLayout.setSubtitle(subtitle);
    }

    /**
     * Close the detail of the portrait channel selector
     * @return the result of the screen mode dependant behavior
     */
    public boolean isScreenModeDependant() {
        return (portraitLayout.getChannelSelector()
                .getScreenModeDependantBehavior().closeDetail());
    }

    /**
     * Show an error state (when unavailable)
     * @param message the error message to show
     * @param retry true to show a retry button, false otherwise
     */
    public void showError(String message, boolean retry) {
        portraitLayout.showError(message, retry);
        landscapeLayout.showError(message, retry);
    }

    /**
     * Start loading channel
     * @param channelId The new channel id
     */
    public void startChannelLoading(String channelId) {
        // Loading locks the controls shown with the spinner, forces main mode, and clears both
        // error views before the new channel is shown.
        setControlsState(MediaPlayerControllerView.ControlsVisibility.LOCK_SHOW_LOADING);
        screenModeController.resetToMain();
        portraitLayout.hideError();
        landscapeLayout.hideError();
        portraitLayout.channelSelector.applyChannelSearch(channelId);
        landscapeLayout.startChannelLoading(channelId);
    }

    /**
     * Callback when the selected thematic changed
     * @param thematic The new thematic
     */
    public void onThematicChanged(SFRChannelThematic thematic) {
        portraitLayout.channelSelector.selectThematic(thematic);
        landscapeLayout.onThematicChanged(thematic);
    }

    /**
     * Callback called when a new set of channels is loaded for a thematic
     * @param thematic the thematic
     * @param channels the new channels
     */
    public void onThematicChannelsLoaded(SFRChannelThematic thematic, List<SFRChannel> channels) {
        portraitLayout.channelSelector.onChannelsLoaded(thematic, channels);
        landscapeLayout.onThematicChannels(thematic, channels);
    }

    /**
     * Callback called when a thematic has been removed
     * @param thematic The removed thematic
     */
    public void onThematicRemoved(SFRChannelThematic thematic) {
        portraitLayout.channelSelector.showThematicLoadError(thematic);
        landscapeLayout.onThematicRemoved(thematic);
    }

    /**
     * Callback called when the EPG data have been loaded
     * @param timeSlot the time slot associated to the epg data
     * @param epgData the new epg data
     */
    public void onEpgLoaded(EpgService.ProgramTimeSlot timeSlot, List<EpgChannelPrograms> epgData) {
        portraitLayout.channelSelector.setEpgData(timeSlot, epgData);
        landscapeLayout.onEpgUpdated(timeSlot, epgData);
    }

    /**
     * Callback called when the channel data have been loaded
     * @param timeSlot the time slot associated to the epg data
     * @param channels the new channels for the time slot
     */
    public void onChannelsUpdated(EpgService.ProgramTimeSlot timeSlot, List<SFRChannel> channels) {
        portraitLayout.channelSelector.onChannelSourceUpdated(timeSlot, channels);
        landscapeLayout.onChannelsUpdated(timeSlot, channels);
    }

    /**
     * Callback called when the thematic data have been loaded
     * @param thematic the thematic
     * @param thematics the thematic list loaded
     */
    public void onThematicListUpdated(SFRChannelThematic thematic, List<SFRChannelThematic> thematics) {
        portraitLayout.channelSelector.onThematicsLoaded(thematic, thematics);
        landscapeLayout.setThematicList(thematic, thematics);
    }

    /**
     * Callback called when a channel program has changed
     * @param channel the channel
     * @param program the current program
     */
    public void onProgramChanged(SFRChannel channel, SFREpgProgram program) {
        portraitLayout.channelSelector.refreshScroll();
        portraitLayout.channelSelector.refreshChannelProgram(channel, program);
    }

    /**
     * Refresh the scroll of the portrait channel selector (the channel id is not used)
     * @param channelId the channel id
     */
    public void clearEpg(String channelId) {
        portraitLayout.channelSelector.refreshScroll();
    }

    /**
     * Forward the given identifier to the portrait channel selector
     * @param messageId The identifier
     */
    public void showEpgMessage(String messageId) {
        portraitLayout.channelSelector.scrollToChannel(messageId);
    }

    /**
     * Set a view state
     * @param state the new view state
     */
    private void setViewState(ViewState state) {
        this.viewState = state;
    }

    /**
     * Set the channel provider
     * @param channelProvider the channel provider
     */
    public void setChannelProvider(LiveTvFragment.LiveState channelProvider) {
        this.channelProviderRef = new SoftReference<LiveTvFragment.LiveState>(channelProvider);
    }

    /**
     * Set the mini guide listener reference
     * @param miniGuideListener the miniguide listener
     */
    public void setMiniGuideRef(CastPlayerListener miniGuideListener) {
        this.miniGuideRef = new SoftReference<CastPlayerListener>(miniGuideListener);
    }

    /**
     * Set the channel listener
     * @param channelListener the channel listener
     */
    public void setChannelSelectorListener(TvGenericChannelSelectorView.TvGenericChannelSelectorListener channelListener) {
        portraitLayout.channelSelector.setTvGenericChannelSelectorListener(channelListener);
        this.channelSelectorListener = channelListener;
        landscapeLayout.setChannelSelectorListener(channelListener);
    }

    /**
     * Set the detail adapter
     * @param detailAdapter the detail adapter
     */
    public void setDetailAdapter(RecyclerView.Adapter detailAdapter) {
        portraitLayout.setDetailAdapter(detailAdapter);
    }

    /**
     * Hide the EPG detail panel (landscape)
     */
    public void refreshChannelLists() {
        landscapeLayout.hideEpgDetail();
    }

    /**
     * Set the channel behavior
     * @param behavior the new behavior
     */
    public void setChannelBehavior(TvGenericChannelSelectorView.ScreenModeBehavior behavior) {
        portraitLayout.setChannelBehavior(behavior);
    }

    /**
     * Refresh the epg panels
     */
    public void refreshPanels() {
        landscapeLayout.updateChannelInfo();
        portraitLayout.refreshEpgProgress();
    }

    /**
     * Update the current program progress
     * @param position the new progress
     * @param total total to reach (100%)
     */
    public void updateProgress(int position, int total) {
        landscapeLayout.setProgress(position, total);
        portraitLayout.setProgress(position, total);
    }

    /**
     * Set the restart visibility
     * @param visible true to show the restart action
     */
    public void setRestartVisible(boolean visible) {
        switch (screenModeController.getMode()) {
            case LANDSCAPE:
                landscapeLayout.setRestartVisible(visible);
                break;
            default:
                portraitLayout.setRestartVisible(visible);
                break;
        }

        // The pending flag is one-shot: it triggers a single restart notification with enabled set
        // to true, then clears itself.
        if (pendingShowControls) {
            pendingShowControls = false;
            if (screenListener != null) {
                screenListener.onRestartClicked(true);
            }
        }
    }

    /**
     * Set the loading visibility
     * @param visible true to show the loading spinner
     */
    public void setLoadingVisible(boolean visible) {
        landscapeLayout.setLoading(visible);
        portraitLayout.setLoadingVisible(visible);
    }

    /**
     * Set the controls state
     * @param state the media controls state
     */
    public void setControlsState(MediaPlayerControllerView.ControlsVisibility state) {
        switch (screenModeController.getMode()) { 
            case LANDSCAPE: 
                landscapeLayout.setControlsState(state); 
                break; 
            default: 
                portraitLayout.handleControlsState(state); 
                break; 
        }
    }

    /**
     * Start the landscape controller updates
     */
    public void showControlsForChannel() {
        landscapeLayout.showControlsForChannel();
    }

    /**
     * Get the video container
     * @return the video container
     */
    public ViewGroup getVideoContainer() {
        return videoView;
    }

    /**
     * Set the video scale 
     * @param scale the scale to apply
     */
    public void setVideoScale(double scale) {
        // The same factor is applied on both axes, so the video keeps its aspect ratio.
        // updateLayout resets the scale to 1.
        videoView.setScaleX((float) scale);
        videoView.setScaleY((float) scale);
    }

    /**
     * Get the current video width
     * @return the video width 
     */
    public int getVideoWidth() {
        // The width includes the view's scale. For example, width 1080 at scale 0.5 gives 540.
        return Math.round(videoView.getWidth() * videoView.getScaleX());
    }

    /**
     * Set the media adapter
     * @param mediaAdapter The adapter
     */
    public void setMediaAdapter(MediaPlayerControllerView.MediaAdapter mediaAdapter) {
        landscapeLayout.setMediaAdapter(mediaAdapter);
        portraitLayout.setMediaAdapter(mediaAdapter);
    }

    /**
     * Refresh the Overlay layout
     * @param forceVideoAspect Force the video aspect
     * @param portrait true to apply the portrait mode, false to apply the landscape mode
     * @param newMode the new mode to set (null to keep the original one)
     */
    public void setScreenMode(Float forceVideoAspect, boolean portrait, ScreenModeController.ScreenMode newMode) {
        // With no explicit mode, nothing changes if the controller already matches the requested
        // orientation. Otherwise the mode becomes MAIN for portrait or LANDSCAPE for landscape.
        if (newMode == null) {
            if (portrait && screenModeController.isPortraitMode()) {
                newMode = null;
            } else if (!portrait && !screenModeController.isPortraitMode()) {
                newMode = null;
            } else {
                newMode = portrait ? ScreenModeController.ScreenMode.MAIN : ScreenModeController.ScreenMode.LANDSCAPE;
            }
        }

        applyScreenMode(portrait, newMode);
    }

    /**
     * Return if it is in portrait mode
     * @return true to indicate that the current mode is portrait mode
     */
    public boolean isPortraitMode() {
        return screenModeController.isPortraitMode();
    }

    /**
     * Apply the current screen mode
     * @param portraitMode true to apply portrait mode
     * @param newMode the new mode to apply
     */
    public void applyScreenMode(boolean portraitMode, ScreenModeController.ScreenMode newMode) {
        // Sizing runs first. It calls updateLayout, which in MainController also resets the mode
        // from the orientation. The explicit newMode is applied last so that it wins.
        updateSizeFor(portraitMode);

        // Portrait mode only option
        if (portraitMode) {
            if (activity instanceof MainView) {
                ((MainView)activity).setToolbarVisible(false);
            }

            setFullscreenUi(false);
            portraitLayout.setContentVisible(true);
            landscapeLayout.setVisibleLandscape(false);
            landscapeLayout.hideControls();
            portraitLayout.channelSelector.refreshLayout();
        } else {
            if (activity instanceof MainView) {
                ((MainView)activity).getThemeHelper().showMainImmediately();
                ((MainView)activity).setToolbarVisible(true);
            }
            setFullscreenUi(true);
            portraitLayout.setContentVisible(false);
            landscapeLayout.setVisibleLandscape(true);
        }

        // Show or hide detail container
        if (SystemBarPadding.isTablet(activity) && portraitLayout.detailContainer != null) {
            portraitLayout.detailContainer.setVisibility(portraitMode ? View.VISIBLE : View.GONE);
        }

        if (newMode != null) {
            screenModeController.setMode(newMode);
        }
    }

    /**
     * Release the overlay
     */
    public void release() {
        // Listeners are cleared before the views are torn down, so callbacks arriving during
        // teardown find null and do nothing.
        this.miniGuideRef = null;
        this.channelProviderRef = null;
        this.screenListener = null;
        this.pipModeListener = null;
        this.channelSelectorListener = null;

        setDetailAdapter(null);
        if (externalToolbar != null) {
            externalToolbar.setOnMenuItemClickListener(null);
            externalToolbar = null;
        }
        liveToolbar.setOnMenuItemClickListener(null);
        /* Presenter disassociate, detach menu item click listener */
        BezelThemeDelegate presenter=(presenterRef!=null)? presenterRef.get() : null;
        if (presenter!=null && presenterHandle!=null) {
            presenter.removeLeftBezelListener(presenterHandle);
        }
        videoView.setOnTouchListener(null);
        portraitLayout.release();
        landscapeLayout.release();
    }

    /**
     * Called when resuming
     */
    public void onResume() {
        portraitLayout.onResume();
        landscapeLayout.onStart();
    }

    /**
     * Called when pausing
     */
    public void onPause() {
        portraitLayout.onPause();
        landscapeLayout.onStop();
    }

    /*
     * (non-Javadoc)
     * @see com.welvelia.android.common.ViewProvider#getView2()
     */
    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Update the layout dimensions for a specific orientation
     * @param portrait true for portrait orientation, false for landscape orientation
     */
    private void updateSizeFor(boolean portrait) {
        int[] screenSize = DisplayHelper.getScreenSize(activity, portrait);
        int width = screenSize[0], height = screenSize[1];
        screenModeController.updateLayout(portrait, width, height);
    }

    /**
     * Update the layout and touch events for a specific orientation
     * @param portrait true for portrait orientation, false for landscape orientation
     */
    private void applyOrientationTouch(boolean portrait) {
        updateSizeFor(portrait);
        // The video touch listener is installed only after the first global layout. Touches before
        // that are not handled by the controller.
        videoView.setOnTouchListener(screenModeController);
    }

    /** True to keep system UI hidden */
    private boolean systemUiHidden = false;

    /**
     * Set fullscreen UI
     * @param enable true for fullscreen UI
     */
    public void setFullscreenUi(boolean enable) {
        systemUiHidden = enable;

        // Fullscreen hides the status and navigation bars in immersive mode. Leaving fullscreen
        // restores the app-configured default, not the previous flags.
        int visibility = enable
        ? View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        : ((SFRTvApplication)activity.getApplicationContext())
                .getServiceProvider().getFeatureConfig().getSize();

        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    // Allow to reapply fullscreen
    /**
     * Reapply fullscreen
     */
    public void reapplyFullscreen() {
        // The last requested fullscreen state is applied again, for cases where the system UI
        // flags have been reset.
        setFullscreenUi(systemUiHidden);
    }

    /** When set, the next restart visibility update notifies a restart */
    private boolean pendingShowControls = false;

    /**
     * Return if controller is visible (on landscape)
     * @return true for controller shown in landscape mode
     */
    public boolean isLandscapeControlsShown() {
        return landscapeLayout.isControlsShown();
    }

    /**
     * Hide controls (on landscape)
     */
    public void hideLandscapeControls() {
        landscapeLayout.hideMediaControls();
    }

    /**
     * Close and dismiss the left menu (on landscape)
     * @return true if a leftmenu was present and dismissed
     */
    public boolean dismissLandscapeOverlay() {
        switch (screenModeController.getMode()) {
            case LANDSCAPE:
                return landscapeLayout.closeLeftMenuIfOpen();
            default:
                return false;
        }
    }

    /**
     * Controller used to manage the main and landscape mode
     */
    private class MainController implements ScreenModeController {
        private final Logger log = LoggerFactory.getLogger(MainController.class);

        // Video x position
        private int videoX;
        // Video y position
        private int videoY;
        // Video width
        private int videoWidth;
        // Video height
        private int videoHeight;
        // Screen width
        private int screenWidth;
        // Screen height
        private int screenHeight;
        // dragEnabled
        private boolean dragEnabled = true;

        // Current mode
        private ScreenMode currentMode = ScreenMode.MAIN;
        // Transitionning
        boolean transitioning = false;
        // PiP progress
        private float pipProgress = 0f;

        /**
         * Constructor
         */
        private MainController() {
            DisplayMetrics displayMetrics = DisplayHelper.getDisplayMetrics(activity);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        }

        /*
         * (non-Javadoc)
         * @see com.welvelia.android.tv.root.view.screen.Overlay.ScreenModeController#updateLayout(boolean, int, int)
         */
        @Override
        public void updateLayout(boolean portrait, final int width, final int height) {
            Rect rect = PipTouchHandler2.computeFullRect(activity, 0f);
            videoX = rect.left;
            videoY = rect.top;
            videoWidth = rect.width();
            videoHeight = rect.height();

            if (!portrait && SystemBarPadding.isTablet(activity)) {
                videoWidth = screenWidth;
                // On a tablet in landscape, the video spans the full screen width. Its height
                // comes from the ratio returned by validRatio, and it is centred vertically. For
                // example, width 1280 with a ratio of 1.6 gives height 800. In a 1000 px tall area
                // the top is then (1000 - 800) / 2 + rect.top = 100 + rect.top.
                videoHeight = (int) (videoWidth / PipTouchHandler2.validRatio(0f));
                videoY = (height - videoHeight) / 2 + videoY;
            }

            // The shadow ends at the bottom of the video.
            portraitLayout.layoutShadow(videoY + videoHeight, 1);
            applyLayout(videoX, videoY, videoWidth, videoHeight);

            // The mode is reset from the orientation on every layout update. Callers that want a
            // different mode must set it afterwards, as applyScreenMode does.
            if (portrait) {
                // Reset to full screen
                setMode(ScreenMode.MAIN);
            } else {
                // Apply landscape
                setMode(ScreenMode.LANDSCAPE);
            }
        }

        /* Specify layout */
        private void applyLayout(int positionX, int positionY, int width, int height) {
            // Margins are cleared because the position comes only from setX/setY. The scale is
            // reset to 1 so that an earlier setVideoScale does not carry over.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

            // reset
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.rightMargin = 0;

            layoutParams.width = width;
            layoutParams.height = height;
            videoView.setLayoutParams(layoutParams);

            videoView.setX(positionX);
            videoView.setY(positionY);
            videoView.setScaleX(1);
            videoView.setScaleY(1);
        }

        /*
         * (non-Javadoc)
         * @see com.welvelia.android.tv.root.view.screen.Overlay.ScreenModeController#getMode()
         */
        @Override
        public ScreenMode getMode() {
            // Adapt mode depending on service/transition
            boolean inTransition = transitioning;
            // The mode reported here is not always the stored one. While the PIP service runs, any
            // stored mode reads as PIP. Once the service has stopped, a stored PIP reads as OUT.
            // Both overrides are skipped while transitioning is set, so code called from inside
            // setMode sees the stored mode as it is.
            boolean pipRunning = PIPService.isRunning();
            ScreenMode mode = currentMode;

            if (pipRunning) {
                if (mode != ScreenMode.PIP && !inTransition) {
                    mode = ScreenMode.PIP;
                }
            } else {
                if (mode == ScreenMode.PIP && !inTransition) {
                    mode = ScreenMode.OUT;
                }
            }

            return mode;
        }

        /*
         * (non-Javadoc)
         * @see com.welvelia.android.tv.root.view.screen.Overlay.ScreenModeController#setMode(com.welvelia.android.tv.root.view.screen.Overlay.ScreenModeController.ScreenMode)
         */
        @Override
        public void setMode(ScreenMode newMode) {
            // oldMode is read before transitioning is raised, so it includes the PIP/OUT override
            // from the service state. That is how an OUT to LANDSCAPE change can be told apart
            // from a MAIN to LANDSCAPE one.
            ScreenMode oldMode = getMode();
            transitioning = true;

            // Requesting the current mode does nothing and sends no listener notification.
            // transitioning is cleared first so getMode goes back to applying the service
            // override.
            if (newMode == oldMode) {
                transitioning = false;
                return;
            }

            // Listener notification
            if (screenListener != null) {
                switch (oldMode) {
                    case PIP:
                        switch (newMode) {
                            case MAIN:
                            case LANDSCAPE:
                                // Notify exit
                                screenListener.onMainRestored();
                                break;
                        }
                        break;
                    case MAIN:
                    case LANDSCAPE:
                        switch (newMode) {
                            case PIP:
                                // Notify Pip
                                if (dragEnabled) {
                                    // PiP bounds are only reported when drag is enabled. The
                                    // rectangle is computed from the last stored pipProgress,
                                    // which starts at 0.
                                    Rect rect = PipTouchHandler2.computePipRect(activity, pipProgress);
                                    screenListener.onPipBoundsChanged(rect.left, rect.top, rect.width(), rect.height());
                                }
                                break;
                        }
                        break;
                    case OUT:
                        switch (newMode) {
                            case LANDSCAPE:
                                // Notify enter
                                screenListener.onLandscapeEntered();
                                break;
                        }
                        break;
                }
            }

            // Appearance
            switch (newMode) {
                case PIP:
                case OUT:
                    // In PIP and OUT the shadow shrinks to the toolbar height and the loading
                    // spinner is hidden. In MAIN and LANDSCAPE the shadow reaches down to the
                    // bottom of the video.
                    int toolHeight = currentToolbar().getHeight();
                    setLoadingVisible(false);
                    portraitLayout.layoutShadow(toolHeight, 1);
                    break;
                case LANDSCAPE:
                case MAIN:
                    portraitLayout.layoutShadow(videoY + videoHeight, 1);
                    break;
            }

            // Controls
            currentMode = newMode;
            switch (currentMode) {
                case MAIN:
                    portraitLayout.handleControlsState(MediaPlayerControllerView.ControlsVisibility.SHOW_WITH_DELAYED_HIDE);
                    portraitLayout.channelSelector.getScreenModeDependantBehavior().closeDetail();
                    landscapeLayout.setControlsState(MediaPlayerControllerView.ControlsVisibility.HIDE_WITHOUT_DELAY);
                    break;
                case LANDSCAPE:
                    portraitLayout.handleControlsState(MediaPlayerControllerView.ControlsVisibility.HIDE_WITHOUT_DELAY);
                    portraitLayout.channelSelector.getScreenModeDependantBehavior().closeDetail();
                    landscapeLayout.setControlsState(MediaPlayerControllerView.ControlsVisibility.SHOW_WITH_DELAYED_HIDE);
                    break;
                default:
                    portraitLayout.handleControlsState(MediaPlayerControllerView.ControlsVisibility.HIDE_WITHOUT_DELAY);
                    landscapeLayout.setControlsState(MediaPlayerControllerView.ControlsVisibility.HIDE_WITHOUT_DELAY);
                    break;
            }

            // Top bar
            switch (newMode) {
                case PIP:
                case MAIN:
                case OUT:
                    setToolbarHidden(false);
                    break;
                case LANDSCAPE:
                    setToolbarHidden(true);
                    break;
            }

            // Visibility
            switch (newMode) {
                case PIP:
                case OUT:
                    // The main video container is hidden in PIP and OUT. In every other mode it is
                    // shown.
                    videoView.setVisibility(View.GONE);
                    break;
                default:
                    videoView.setVisibility(View.VISIBLE);
                    break;
            }

            // Reset transition
            transitioning = false;
        }

        /*
         * (non-Javadoc)
         * @see com.welvelia.android.tv.root.view.screen.Overlay.ScreenModeController#isPortraitMode()
         */
        @Override
        public boolean isPortraitMode() {
            switch (getMode()) {
                case LANDSCAPE:
                    return false;
            }
            return true;
        }

        /*
         * (non-Javadoc)
         * @see com.welvelia.android.tv.root.view.screen.Overlay.ScreenModeController#resetToMain()
         */
        @Override
        public void resetToMain() {
            // MAIN and LANDSCAPE are both left untouched. Any other mode, including PIP, OUT and
            // UNDEF, goes back to MAIN.
            switch (getMode()) {
                case MAIN:
                case LANDSCAPE:
                    return;
                default:
                    setMode(ScreenMode.MAIN);
                    break;
            }
        }

        /*
         * (non-Javadoc)
         * @see com.welvelia.android.tv.root.view.screen.Overlay.ScreenModeController#setDragEnabled(boolean)
         */
        @Override
        public void setDragEnabled(boolean dragEnabled) {
            this.dragEnabled = dragEnabled;
        }

        /*
         * (non-Javadoc)
         * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_MASK removes the pointer index bits, so secondary pointer events compare
            // correctly against the plain action constants.
            int maskedEvent = event.getAction() & MotionEvent.ACTION_MASK;
            switch (maskedEvent) {
                case MotionEvent.ACTION_DOWN: // Main mode toggle
                    if (getMode() == ScreenMode.MAIN) {
                        setToolbarHidden(false);
                        portraitLayout.handleControlsState(MediaPlayerControllerView.ControlsVisibility.SHOW_WITH_DELAYED_HIDE);
                    }
                    break;
            }
            // All touches are consumed. Only DOWN in MAIN shows the toolbar and controls, and the
            // controls then hide again after the delay.
            return true;
        }
    }

    /**
     * Live PiP controller class
     */
    private class PipController implements ScreenModeController {
        /* Logger */
        private final Logger log = LoggerFactory.getLogger(PipController.class);

        /* Fields */
        private AnimatedPipHandler pipHelper;
        private AnimatedPipHandler.AnimationState pipState;
        private GestureDetector gestureDetector;

        /* Parameters */
        private float pipStartY, pipEndY;
        private int mainTop, mainLeft, mainWidth, mainHeight;
        private int screenWidth, screenHeight;
        private boolean touchEnabled = true;

        /**
         * Constructor
         */
        public PipController() {
            pipState = AnimatedPipHandler.AnimationState.UNDEF;
            pipHelper = new AnimatedPipHandler(activity);
            gestureDetector = new GestureDetector(activity, gestureListener);

            DisplayMetrics displayMetrics = DisplayHelper.getDisplayMetrics(activity);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        }

        /*
         * (non-Javadoc)
         * @see com.welvelia.android.tv.root.view.screen.Overlay.ScreenModeController#setDragEnabled(boolean)
         */
        @Override
        public void setDragEnabled(boolean dragEnabled) {
            this.touchEnabled = dragEnabled;
        }

        /*
         * (non-Javadoc)
         * @see com.welvelia.android.tv.root.view.screen.Overlay.ScreenModeController#updateLayout(boolean, int, int)
         */
        @Override
        public void updateLayout(boolean portrait, int width, int height) {
            Rect rect = PipTouchHandler2.computeFullRect(activity, 0f);
            mainLeft = rect.left;
            mainTop = rect.top;
            mainWidth = rect.width();
            mainHeight = rect.height();

            // Initial state
            if (portrait) {
                // These initial requests use force false, so the state is pushed to the handler.
                // The handler's listener is only attached just below, after this step.
                requestAnimationState(AnimatedPipHandler.AnimationState.IDLE_MAIN, false);
            } else {
                requestAnimationState(AnimatedPipHandler.AnimationState.LANDSCAPE, false);
            }

            // Listen to PiP changes
            pipHelper.setCallback(pipCallback);

            // Apply layout
            switch (pipState) {
                // This falls through on purpose. LANDSCAPE only adjusts the size on tablets, then
                // shares the layout code below. Transitional and IDLE_OUT states leave the video
                // layout as it is.
                case LANDSCAPE:
                    // Tablet support
                    if (SystemBarPadding.isTablet(activity)) {
                        mainWidth = screenWidth;
                        // The tablet landscape height follows from the full screen width and the
                        // ratio returned by validRatio, as in MainController. No vertical centring
                        // is applied here.
                        mainHeight = (int) (mainWidth / PipTouchHandler2.validRatio(0f));
                    }
                case UNDEF:
                case IDLE_MAIN:
                case IDLE_PIP:
                    // Update shadow
                    portraitLayout.layoutShadow(mainTop + mainHeight, 1);

                    // Get layout for main view
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

                    // reset
                    layoutParams.leftMargin = 0;
                    layoutParams.topMargin = 0;
                    layoutParams.bottomMargin = 0;
                    layoutParams.rightMargin = 0;

                    // Update size
                    layoutParams.width = mainWidth;
                    layoutParams.height = mainHeight;
                    videoView.setLayoutParams(layoutParams);

                    // Position
                    videoView.setX(mainLeft);
                    videoView.setY(mainTop);
                    videoView.setScaleX(1f);
                    videoView.setScaleY(1f);
                    break;
            }
        }

        /**
         * Pip callback
         */
        private AnimatedPipHandler.AnimatedPipListener pipCallback = new AnimatedPipHandler.AnimatedPipListener() { 
            @Override 
            public void onStarted() { 
            } 
            @Override 
            public void onBoundsChanged(int x, int y, int width, int height, float scale) { 
                // Update size
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                videoView.setLayoutParams(layoutParams);

                // Position
                videoView.setX(x);
                videoView.setY(y);
            } 
            @Override 
            public void onProgress(float progress) {
                // Animate top bar
                float y = pipStartY + ((pipEndY - pipStartY) * progress);
                portraitLayout.layoutShadow((int) y, 1);
            } 
            @Override 
            public void onStopped() { 
            } 
            @Override 
            public void onStateChanged(Object object) { 
                if (object != null && object instanceof AnimatedPipHandler.AnimationState) {
                    AnimatedPipHandler.AnimationState state = (AnimatedPipHandler.AnimationState) object;
                    requestAnimationState(state, true);
                }
            }
        }; 

        /**
         * Gesture listener
         */
        private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            /* (non-Javadoc)
             * @see android.view.GestureDetector.SimpleOnGestureListener#onSingleTapConfirmed(android.view.MotionEvent)
             */
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            /* (non-Javadoc)
             * @see android.view.GestureDetector.SimpleOnGestureListener#onDoubleTap(android.view.MotionEvent)
             */
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap does not switch modes
                if (pipModeListener != null) {
                    AnimatedPipHandler.AnimationState state = getPipState();
                    switch (state) {
                        case IDLE_MAIN:
                            break; 
                        case IDLE_PIP:
                            break; 
                    } 
                }
                return false;
            };
        };

        /*
         * (non-Javadoc)
         * @see com.welvelia.android.tv.root.view.screen.Overlay.ScreenModeController#onTouch(android.view.View, android.view.MotionEvent)
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int maskedEvent = event.getAction() & MotionEvent.ACTION_MASK;
            switch (maskedEvent) {
                case MotionEvent.ACTION_DOWN: // Main mode toggle
                    if (getPipState() == AnimatedPipHandler.AnimationState.IDLE_MAIN) {
                        setToolbarHidden(false);
                        portraitLayout.handleControlsState(MediaPlayerControllerView.ControlsVisibility.SHOW_WITH_DELAYED_HIDE);
                    }
                    // A PiP drag can only start from ACTION_DOWN while touch is enabled. ACTION_UP
                    // is always forwarded, so the handler can finish a drag that started earlier.
                    if (touchEnabled) {
                        // PiP start
                        pipHelper.initializeWithTouch(screenWidth, screenHeight, null, event);
                    }
                    break;
                case MotionEvent.ACTION_UP: // PiP up
                    pipHelper.onTouchUp(event);
                    break;
                case MotionEvent.ACTION_MOVE: // PiP move
                    if (touchEnabled) {
                        pipHelper.onTouchMove(event);
                    }
                    break;
            }
            // Gestures
            gestureDetector.onTouchEvent(event);
            // Returning true consumes the whole gesture. Without that, the view would not get the
            // MOVE and UP events that follow DOWN.
            return true;
        }

        /**
         * Refresh state
         * @param newState the new state
         * @param force true to force the update
         */
        private void requestAnimationState(AnimatedPipHandler.AnimationState newState, boolean force) {
            // Requesting the state that is already current is a no-op, with no control, listener
            // or visibility changes.
            if (pipState != newState) {
                pipState = newState;

                // Controls
                switch (newState) {
                    case LANDSCAPE:
                        portraitLayout.handleControlsState(MediaPlayerControllerView.ControlsVisibility.HIDE_WITHOUT_DELAY);
                        portraitLayout.channelSelector.getScreenModeDependantBehavior().closeDetail();
                        landscapeLayout.setControlsState(MediaPlayerControllerView.ControlsVisibility.SHOW_WITH_DELAYED_HIDE);
                        break;
                    case IDLE_MAIN:
                        portraitLayout.handleControlsState(MediaPlayerControllerView.ControlsVisibility.SHOW_WITH_DELAYED_HIDE);
                        portraitLayout.channelSelector.getScreenModeDependantBehavior().closeDetail();
                        landscapeLayout.setControlsState(MediaPlayerControllerView.ControlsVisibility.HIDE_WITHOUT_DELAY);
                        break;
                    case IDLE_PIP:
                    default:
                        portraitLayout.handleControlsState(MediaPlayerControllerView.ControlsVisibility.HIDE_WITHOUT_DELAY);
                        landscapeLayout.setControlsState(MediaPlayerControllerView.ControlsVisibility.HIDE_WITHOUT_DELAY);
                        break;
                }

                // Requests
                if (!force) {
                    pipHelper.setState(pipState);
                }

                // Notify listeners
                if (PIPService.isRunning() && screenListener != null) {
                    switch (newState) {
                        case LANDSCAPE:
                        case IDLE_MAIN:
                        case PIP_TO_MAIN:
                            screenListener.onMainRestored();
                            break;
                    }
                }
                switch (pipState) {
                    case LANDSCAPE:
                    case IDLE_MAIN:
                    case PIP_TO_MAIN:
                        videoView.setVisibility(View.VISIBLE);
                        break;
                    case IDLE_PIP:
                        // In IDLE_PIP the listener gets the handler's current bounds, so it can
                        // place the PiP window.
                        if (screenListener != null) {
                            Rect rect = pipHelper.getBounds();
                            screenListener.onPipBoundsChanged(rect.left, rect.top, rect.width(), rect.height());
                        }
                        break;
                    case IDLE_OUT:
                        // Notify the detach while the PiP service runs
                        if (PIPService.isRunning() && screenListener != null) {
                            screenListener.onPipDetached();
                        }
                        break;
                }

                // Get toolbar height
                int toolbarHeight = currentToolbar().getHeight();

                // Prepare
                switch (pipState) {
                    case PIP_TO_MAIN:
                        pipStartY = (float) (toolbarHeight);
                        pipEndY = (float) (mainHeight);
                        break;
                    case MAIN_TO_PIP:
                        pipStartY = (float) (mainHeight);
                        pipEndY = toolbarHeight;
                        break;
                    case PIP_SWIPE_OUT_RIGHT:
                    case PIP_SWIPE_IN_RIGHT:
                    case PIP_SWIPE_OUT_LEFT:
                    case PIP_SWIPE_IN_LEFT:
                        pipStartY = (float) (toolbarHeight);
                        pipEndY = toolbarHeight;
                        break;
                    case OUT_TO_MAIN:
                        pipStartY = (float) (mainHeight);
                        pipEndY = mainHeight;
                        break;
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see com.welvelia.android.tv.root.view.screen.Overlay.ScreenModeController#resetToMain()
         */
        @Override
        public void resetToMain() {
            // LANDSCAPE counts as main here, so rotating does not reset to portrait main.
            switch (pipState) {
                case LANDSCAPE:
                case IDLE_MAIN:
                    return;
                default:
                    requestPipState(AnimatedPipHandler.AnimationState.IDLE_MAIN);
                    break;
            }
        }

        /*
         * (non-Javadoc)
         * @see com.welvelia.android.tv.root.view.screen.Overlay.ScreenModeController#setMode(com.welvelia.android.tv.root.view.screen.Overlay.ScreenModeController.ScreenMode)
         */
        @Override
        public void setMode(ScreenMode mode) {
            switch (mode) {
                case PIP:
                    requestPipState(AnimatedPipHandler.AnimationState.IDLE_PIP);
                    break;
                case MAIN:
                    requestPipState(AnimatedPipHandler.AnimationState.IDLE_MAIN);
                    break;
                case LANDSCAPE:
                    requestPipState(AnimatedPipHandler.AnimationState.LANDSCAPE);
                    break;
                default:
                    break;
            }
        }

        /**
         * Request a PiP animation state
         * @param state the state to request
         */
        public void requestPipState(AnimatedPipHandler.AnimationState state) {
            // The handler is re-initialised with the screen size before each request. A request
            // made from IDLE_OUT to LANDSCAPE also reports that landscape was entered.
            pipHelper.initialize(screenWidth, screenHeight, null);
            pipHelper.requestState(state);

            switch (pipState) {
                case IDLE_OUT:
                    switch (state) {
                        case LANDSCAPE:
                            if (screenListener != null) {
                                screenListener.onLandscapeEntered();
                            }
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
        }

        /**
         * Get current PiP state
         * @return the current state
         */
        private AnimatedPipHandler.AnimationState getPipState() {
            return pipState;
        }

        /*
         * (non-Javadoc)
         * @see com.welvelia.android.tv.root.view.screen.Overlay.ScreenModeController#getMode()
         */
        @Override
        public ScreenMode getMode() {
            // Only the three idle states map to a screen mode. Every transitional or out-of-screen
            // state reads as UNDEF.
            ScreenMode mode;
            switch (getPipState()) {
                case IDLE_MAIN:
                    mode = ScreenMode.MAIN;
                    break;
                case IDLE_PIP:
                    mode = ScreenMode.PIP;
                    break;
                case LANDSCAPE:
                    mode = ScreenMode.LANDSCAPE;
                    break;
                default:
                    mode = ScreenMode.UNDEF;
                    break;
            }
            return mode;
        }

        /*
         * (non-Javadoc)
         * @see com.welvelia.android.tv.root.view.screen.Overlay.ScreenModeController#isPortraitMode()
         */
        @Override
        public boolean isPortraitMode() {
            switch (pipState) {
                case LANDSCAPE:
                    return false;
            }
            return true;
        }
    }

    /**
     * Controller used for the portait layout
     */
    private class PortraitLayout {
        /** Log tag */
        private final Logger log = LoggerFactory.getLogger(PortraitLayout.class);

        private final ViewGroup contentView, detailContainer;
        private RecyclerView detailRecycler = null;
        private ViewGroup mediaPlayerContainer;
        private TvGenericChannelSelectorView channelSelector;
        private ImageView maximizeButton, restartButton, restartSeparator;
        private ProgressBar progressBar;
        private View loadingView, shadowView, errorView;
        private TextView errorText;
        private ImageView errorRelaunchButton;
        private final boolean isTablet;
        private boolean restartEnabled;
        private MediaPlayerControllerView.MediaAdapter mediaAdapter;
        private ViewState controlsState = ViewState.SHOWN;

        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                handleControlsState(MediaPlayerControllerView.ControlsVisibility.HIDE_WITHOUT_DELAY);
            }
        };

        /**
         * Constructor
         * @param inflater The layout inflater
         */
        public PortraitLayout(LayoutInflater inflater) {
            contentView = (ViewGroup) rootView.findViewById(R.id.tv_live_portrait_content);
            mediaPlayerContainer = (ViewGroup) rootView.findViewById(R.id.tv_live_portrait_mediaplayer);

            // Error view
            errorView = rootView.findViewById(R.id.error_view);
            errorView.setVisibility(View.GONE);
            errorText = (TextView) rootView.findViewById(R.id.error_view_text);
            errorRelaunchButton = (ImageView) rootView.findViewById(R.id.error_view_relaunch);
            errorRelaunchButton.setOnClickListener(clickListener);

            // Loading view
            loadingView = rootView.findViewById(R.id.live_loading_progressbar);

            // Tablet
            isTablet = SystemBarPadding.isTablet(activity);

            // Maximize button
            View maximizeSeparator = mediaPlayerContainer.findViewById(R.id.live_portrait_mediaplayer_maximize_separator);
            maximizeButton = (ImageView) mediaPlayerContainer.findViewById(R.id.live_portrait_mediaplayer_maximize_action);
            // The portrait maximize action exists on tablets only. On phones it is never given a
            // click listener.
            if (isTablet) {
                maximizeSeparator.setVisibility(View.VISIBLE);
                maximizeButton.setVisibility(View.VISIBLE);
                maximizeButton.setOnClickListener(clickListener);
            } else {
                maximizeSeparator.setVisibility(View.GONE);
                maximizeButton.setVisibility(View.GONE);
            }

            restartButton = (ImageView) mediaPlayerContainer.findViewById(R.id.live_portrait_mediaplayer_restart_action);
            restartSeparator = (ImageView) mediaPlayerContainer.findViewById(R.id.live_portrait_mediaplayer_restart_separator);
            restartButton.setOnClickListener(clickListener);
            // The restart action starts hidden. Until it is enabled, animateControls hides the
            // portrait controls on phones.
            setRestartVisible(false);

            progressBar = (ProgressBar) mediaPlayerContainer.findViewById(R.id.live_portrait_mediaplayer_progressbar);
            progressBar.setVisibility(View.INVISIBLE);
            shadowView = rootView.findViewById(R.id.tv_live_portrait_shadow_background);

            channelSelector = (TvGenericChannelSelectorView) rootView.findViewById(R.id.tv_live_portrait_bundle_channel_selector);
            if (app.getServiceProvider().getFeatureConfig().isChannelSelectorFabEnabled()) {
                channelSelector.addFab(inflater, contentView);
            }

            // Detail container
            detailContainer = (ViewGroup) rootView.findViewById(R.id.tv_live_detail_container);
            // detailRecycler is only set when the detail container exists. Every use of it is
            // guarded by the same check.
            if (detailContainer != null) {
                ViewStub viewStub = (ViewStub) rootView.findViewById(R.id.tv_widget_program_detail_container);
                viewStub.setLayoutResource(R.layout.tv_detailed_content_generic_screen);
                View inflated = viewStub.inflate();

                detailRecycler = (RecyclerView) inflated.findViewById(R.id.detailed_content_recyclerview);
                detailRecycler.setHasFixedSize(true);
                detailRecycler.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
                SystemBarPadding.applyBottomInset(detailRecycler);
            }
        }

        /**
         * Show an error view
         * @param message the error message to show
         * @param retry true for showing the retry action button
         */
        public void showError(final String message, final boolean retry) {
            errorText.setText(message);
            errorView.setVisibility(View.VISIBLE);
            errorRelaunchButton.setVisibility(retry ? View.VISIBLE : View.GONE);
        }

        /**
         * Hide the error view
         */
        public void hideError() {
            errorText.setText(null);
            errorView.setVisibility(View.GONE);
        }

        /**
         * Set the channel behavior depending on the screen mode
         * @param behavior the new behavior
         */
        public void setChannelBehavior(TvGenericChannelSelectorView.ScreenModeBehavior behavior) {
            channelSelector.setScreenModeDependantBehavior(behavior);
        }

        /**
         * Set the detail adapter
         * @param detailAdapter the detail adapter
         */
        public void setDetailAdapter(RecyclerView.Adapter detailAdapter) {
            if (detailContainer != null) {
                detailRecycler.setAdapter(detailAdapter);
            }
        }

        /**
         * Refresh the epg data
         */
        public void refreshEpgProgress() {
            // layout
            channelSelector.refreshLayout();

            LiveTvFragment.LiveState programProvider = (channelProviderRef != null) 
            ? channelProviderRef.get()
            : null;
            if (programProvider != null) {
                SFREpgProgram epgProgram = programProvider.getCurrentProgram();
                if (epgProgram != null) {
                    // Both values are differences from the program start. Once the current time is
                    // past the end, pos exceeds max, and ProgressBar clamps it to max.
                    int max = (int) (epgProgram.getEndDateMs() - epgProgram.getStartDateMs()),
                            pos = (int) (DateUtils.now() - epgProgram.getStartDateMs());

                    setProgress(pos, max);
                }
            }
        }

        /**
         * Set the max value and the progress value
         * @param pos the new progress
         * @param max the new max value
         */
        public void setProgress(int pos, int max) {
            // The max is set before the progress, so the new progress is not clamped to the old
            // max.
            progressBar.setMax(max);
            progressBar.setProgress(pos);
        }

        /**
         * Set the restart action visibility
         * @param enable true to enable and show the restart action
         */
        public void setRestartVisible(boolean enable) {
            if (enable) {
                restartButton.setVisibility(View.VISIBLE);
                restartSeparator.setVisibility(View.VISIBLE);
            } else {
                restartButton.setVisibility(View.GONE);
                restartSeparator.setVisibility(View.GONE);
            }
            restartEnabled = enable;
        }

        /**
         * Set the loading visibility
         * @param visible true to show the loading spinner
         */
        public void setLoadingVisible(boolean visible) {
            if (visible) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
        }

        /**
         * Set the controls based on state
         * @param visibility the state to apply
         */
        public void handleControlsState(MediaPlayerControllerView.ControlsVisibility visibility) {
            // Adjust according to cast session
            if (app.getServiceProvider().getCastService().isConnected() || app.getServiceProvider().getCastService().isPlaying()) {
                visibility = MediaPlayerControllerView.ControlsVisibility.LOCK_SHOW;
            }

            // Tablet UX
            if (SystemBarPadding.isTablet(activity) && screenModeController.getMode() != ScreenModeController.ScreenMode.LANDSCAPE) {
                visibility = MediaPlayerControllerView.ControlsVisibility.LOCK_SHOW;
            }

            // Change display
            switch (visibility) {
                case LOCK_SHOW_BOTTOM:
                case SHOW_WITH_SYSTEM_UI:
                case LOCK_SHOW:
                    animateControls(true);
                    // Show top bar
                    setToolbarHidden(false);
                    break;
                case LOCK_SHOW_LOADING:
                    // bringToFront makes the spinner draw above its sibling views before it is
                    // made visible.
                    loadingView.bringToFront();
                    loadingView.setVisibility(View.VISIBLE);
                    animateControls(true);
                    setToolbarHidden(false);
                    break;
                case UNLOCK_SHOW:
                    // UNLOCK_SHOW is handled as SHOW_WITH_DELAYED_HIDE. The recursion stops after
                    // one level because that value never maps back to UNLOCK_SHOW. The cast and
                    // tablet overrides are applied again on the way in.
                    handleControlsState(MediaPlayerControllerView.ControlsVisibility.SHOW_WITH_DELAYED_HIDE);
                    break;
                case SHOW_WITH_DELAYED_HIDE:
                    animateControls(true);
                    scheduleHide();
                    break;
                case HIDE_WITHOUT_DELAY:
                    animateControls(false);
                    // Hide top bar
                    setToolbarHidden(true);
                    break;
            }
        }

        /**
         * Animates the control
         * @param visible true to show the controls
         */
        private void animateControls(boolean visible) {
            // The portrait controls only animate on a tablet or once restart has been enabled.
            // Otherwise the container is hidden at once and stays hidden. Even when they animate,
            // a show request outside MAIN is turned into a hide.
            if (isTablet || restartEnabled) {
                ScreenModeController.ScreenMode mode = screenModeController.getMode();
                switch (mode) {
                    case MAIN:
                        break;
                    default:
                        if (visible) {
                            visible = false;
                        }
                        break;
                }

                if (visible) {
                    switch (controlsState) {
                        case HIDE:
                        case HIDING:
                            // Any running animation is cleared before the fade-in, so an
                            // unfinished fade-out cannot apply its end state later.
                            mediaPlayerContainer.clearAnimation();
                            mediaPlayerContainer.setVisibility(View.VISIBLE);
                            MediaPlayerControllerView.AnimationHelper.fadeView(mediaPlayerContainer, 0, 1, new Runnable() {
                                @Override
                                public void run() {
                                    controlsState = ViewState.SHOWN;
                                }
                            });
                            break;
                    }
                    // The state becomes SHOWING right after the fade starts. The fade's end
                    // callback is what sets SHOWN.
                    controlsState = ViewState.SHOWING;
                } else {
                    switch (controlsState) {
                        case SHOWN:
                        case SHOWING:
                            mediaPlayerContainer.clearAnimation();
                            MediaPlayerControllerView.AnimationHelper.fadeView(mediaPlayerContainer, 1, 0, new Runnable() {
                                @Override
                                public void run() {
                                    controlsState = ViewState.HIDE;
                                    mediaPlayerContainer.setVisibility(View.GONE);
                                }
                            });
                            break;
                    }
                    // Same pattern for hiding: HIDING is set now, and HIDE plus GONE are set by
                    // the fade's end callback.
                    controlsState = ViewState.HIDING;
                }
            } else {
                controlsState = ViewState.HIDE;
                mediaPlayerContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Cancel the hide state
         */
        private void cancelHide() {
            // This also clears any animation running on the media player container, not just the
            // queued hide.
            handler.removeCallbacks(hideRunnable);
            mediaPlayerContainer.clearAnimation();
        }

        /**
         * Schedule a hide action
         */
        private void scheduleHide() {
            cancelHide();
            // Any pending hide is cancelled first, so only one is ever queued. Each new show
            // restarts the 4000 ms timer. For example, a tap at 0 s and another at 3 s hide the
            // controls at 7 s.
            handler.postDelayed(hideRunnable, 4000L);
        }

        /**
         * Set the media adapter
         * @param mediaAdapter The adapter
         */
        public void setMediaAdapter(MediaPlayerControllerView.MediaAdapter mediaAdapter) {
            this.mediaAdapter = mediaAdapter;
        }

        /**
         * Get the current media adapter
         * @return the media adapter
         */
        public MediaPlayerControllerView.MediaAdapter getMediaAdapter() {
            // An EMPTY adapter is returned when none is set, so click handling never dereferences
            // null.
            return (mediaAdapter != null) ? mediaAdapter : MediaPlayerControllerView.MediaAdapter.EMPTY;
        }

        /**
         * Get the channel selector
         * @return the channel selector
         */
        public TvGenericChannelSelectorView getChannelSelector() {
            return channelSelector;
        }

        /**
         * Switch the content visibility
         * @param visible true to show content, false to hide content
         */
        public void setContentVisible(boolean visible) {
            if (visible) {
                contentView.setVisibility(View.VISIBLE);
            } else {
                contentView.setVisibility(View.GONE);
                channelSelector.getScreenModeDependantBehavior().closeDetail();
            }
        }

        /** Listener */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Main mode toggle
                if (v.getId() == R.id.live_portrait_mediaplayer_maximize_action) {
                    getMediaAdapter().onBack();
                } else if (v.getId() == R.id.live_portrait_mediaplayer_restart_action) {
                    // Restart action
                    if (screenListener != null) {
                        screenListener.onRestartClicked(v.isEnabled());
                    }
                } else if (v.getId() == R.id.error_view_relaunch) {
                    // Relaunch
                    if (screenListener != null) {
                        screenListener.onRelaunchClicked();
                    }
                }
            }
        };

        /**
         * Layout the view shadow location
         * @param y the y position
         * @param alpha the alpha value
         */
        public void layoutShadow(int y, float alpha) {
            ViewGroup.LayoutParams layoutParams = shadowView.getLayoutParams();
            // The shadow's height is set to y, so the shadow always covers from the top of its
            // parent down to y.
            layoutParams.height = y;
            shadowView.setLayoutParams(layoutParams);

            shadowView.setAlpha(alpha);

            // Layout media player
            layoutParams = mediaPlayerContainer.getLayoutParams();
            // The media player container is placed so that its bottom edge sits on y. For example,
            // y = 600 with a height of 120 puts its top at 480. This relies on layoutParams.height
            // being an exact pixel value.
            mediaPlayerContainer.setY(y - layoutParams.height);
        }

        /**
         * Release the layout
         */
        public void release() {
            channelSelector.setTvGenericChannelSelectorListener(null);
            if (detailContainer != null) {
                detailRecycler.setAdapter(null);
            }
            mediaAdapter = null;
        }

        /**
         * Called when started
         */
        public void onResume() {
        }

        /**
         * Called when paused
         */
        public void onPause() {
        }

        /**
         * Show pip menu
         * @param visible true to show the menu
         */
        public void setPipMenuVisible(boolean visible) {
            MenuItem item = currentToolbar().getMenu().findItem(R.id.tv_menu_pip);
            if (item != null) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * Controller used with landscape
     */
    private class LandscapeLayout {
        private final Logger log = LoggerFactory.getLogger(LandscapeLayout.class);

        private ViewGroup contentView;
        private MediaPlayerControllerView controller;
        private ImageView channelLogo;
        private TextView programTitle, programTime;
        private ProgressBar progressBar;
        private ImageView restartButton, restartSeparator;
        private ImageButton maximizeButton, moinsButton, plusButton;
        private Button padButton;
        private NumpadController numpad;
        private EpgDetailPanel epgDetail;
        private View maximizeSeparator;
        private MediaPlayerControllerView.MediaAdapter mediaAdapter;
        private List<SFRChannelThematic> thematics;
        /** Mini guide */
        private LiveMiniGuideView miniGuide;
        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tv_live_restart_action) {
                    controller.setMediaControlsVisibility(MediaPlayerControllerView.ControlsVisibility.HIDE_WITHOUT_DELAY);
                    if (screenListener != null) {
                        screenListener.onRestartClicked(v.isEnabled());
                    }

                    // Prog -
                } else if (v.getId() == R.id.tv_live_prog_moins_action) {
                    setControlsState(MediaPlayerControllerView.ControlsVisibility.SHOW_WITH_DELAYED_HIDE);
                    if (screenListener != null) {
                        screenListener.onPreviousProgram();
                    }

                    // Numpad
                } else if (v.getId() == R.id.tv_live_show_pad_action) {
                    numpad.show(-1, -1);

                    // Prog +
                } else if (v.getId() == R.id.tv_live_prog_plus_action) {
                    setControlsState(MediaPlayerControllerView.ControlsVisibility.SHOW_WITH_DELAYED_HIDE);
                    if (screenListener != null) {
                        screenListener.onNextProgram();
                    }

                    // Maximize
                } else if (v.getId() == R.id.tv_live_landscape_maximize_action) {
                    mediaAdapter.onMediaAction(MediaPlayerControllerView.MediaAdapter.MediaAction.ORIENTATION);
                }
            }
        };

        /**
         * Field initialisers run before the constructor body, so this listener is non-null when
         * NumpadController receives it.
         */
        private NumpadListener numpadListener = new NumpadListener() {
            /*
             * (non-Javadoc)
             * @see com.welvelia.android.tv.root.view.screen.Overlay.NumpadListener#onShown()
             */
            @Override
            public void onShown() {
            }

            /*
             * (non-Javadoc)
             * @see com.welvelia.android.tv.root.view.screen.Overlay.NumpadListener#onOpening()
             */
            @Override
            public void onOpening() {
                controller.setMediaControlsVisibility(MediaPlayerControllerView.ControlsVisibility.LOCK_SHOW);
            }

            /* (non-Javadoc)
             * @see com.welvelia.android.tv.root.view.screen.Overlay.NumpadListener#onError()
             */
            @Override
            public void onError() {
                controller.setMediaControlsVisibility(MediaPlayerControllerView.ControlsVisibility.SHOW_WITH_DELAYED_HIDE);
            }

            /* (non-Javadoc)
             * @see com.welvelia.android.tv.root.view.screen.Overlay.NumpadListener#onChannelSelected(com.welvelia.android.tv.model.esg.SFRChannel)
             */
            @Override
            public void onChannelSelected(SFRChannel channel) {
                if (screenListener != null) {
                    screenListener.onChannelPicked(channel);
                }
            }

            /*
             * (non-Javadoc)
             * @see com.welvelia.android.tv.root.view.screen.Overlay.NumpadListener#onValidated()
             */
            @Override
            public void onValidated() {
                controller.setMediaControlsVisibility(MediaPlayerControllerView.ControlsVisibility.SHOW_WITH_DELAYED_HIDE);
            }
        };

        /** Epg details listener */
        private EpgDetailListener epgDetailListener = new EpgDetailListener() {
            /*
             * (non-Javadoc)
             * @see com.welvelia.android.tv.root.view.screen.Overlay.EpgDetailListener#onDismiss()
             */
            @Override
            public void onDismiss() {
            }
        };

        /** Landscape mode adapter */
        MediaPlayerControllerView.LeftMenuAdapter leftMenuAdapter = new MediaPlayerControllerView.LeftMenuAdapter() {

            @Override
            public boolean isAvailable() {
                return true;
            }

            @Override
            public void setOpened(ViewGroup container, boolean opened) {
                if (opened) {
                    // Report
                    ((ConfigProvider) activity.getApplication()).getServiceProvider().getEventDispatcher().trackEvent(
                            Report.builder().setType(Report.ReportType.VIEW).setKey(Report.ReportKey.VIEW_TV_MINI_GUIDE)
                            .build()
                    );
                    // The mini guide only opens while the soft-referenced listener is still
                    // reachable. Otherwise the left menu stays empty.
                    CastPlayerListener listener = (miniGuideRef != null) ? miniGuideRef.get() : null;
                    if (listener != null) {
                        // The mini guide is built once per opening. Closing sets it back to null,
                        // so the next open builds it again with the current listener.
                        if (miniGuide == null) {
                            // Mini guide positioning
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            miniGuide = new LiveMiniGuideView(activity, app.getServiceProvider(), null, listener);
                            miniGuide.setLayoutParams(layoutParams);

                            // Associate thematics
                            if (thematicAdapter == null) {
                                thematicAdapter = new ThematicAdapter(activity);
                                thematicAdapter.setThematics(thematics);
                            }
                            miniGuide.setSFRChannelThematicAdapter(thematicAdapter);

                            // Listener
                            miniGuide.setTvGenericChannelSelectorListener(channelSelectorListener);
                        }

                        // Open
                        ViewParent parent = miniGuide.getParent();
                        // A view can have only one parent. The mini guide is detached from any
                        // other container before it is added, and it is not re-added to the same
                        // container.
                        if (parent == null) {
                            container.addView(miniGuide);
                        } else if (parent != container) {
                            ((ViewGroup) parent).removeView(miniGuide);
                            container.addView(miniGuide);
                        }
                        miniGuide.open();
                        // The width is applied after open, from the root view's height.
                        miniGuide.updateWidth(rootView.getHeight());
                    }
                } else {
                    // Closing detaches the mini guide from the container and drops it.
                    container.removeView(miniGuide);
                    // Close
                    if (miniGuide != null) {
                        miniGuide.close();
                        miniGuide = null;
                    }
                }
            }

            @Override
            public void setLayoutBounds(ViewGroup container, int initialPosition, int width, int left, int top) {
                miniGuide.applyLayoutWidth(initialPosition, top, false);
            }

            @Override
            public void onLayoutDelta(ViewGroup container, int i, int j, int k, int l) {
                miniGuide.animateWidth(i, k, rootView.getHeight());
            }

            @Override
            public void onGestureMove(ViewGroup container, int f, int width) {
            }
        };

        /**
         * Landscape layout class
         */
        private LandscapeLayout() {
            contentView = (ViewGroup) rootView.findViewById(R.id.tv_live_landscape_content);
            controller = (MediaPlayerControllerView) rootView.findViewById(R.id.tv_live_landscape_mediacontroller);

            // Program description
            controller.addContentDescriptionView(R.layout.tv_live_landscape_content_description);
            controller.setApp(app);
            channelLogo = (ImageView) controller.findViewById(R.id.tv_live_now_content_channel_item_image);
            programTitle = (TextView) controller.findViewById(R.id.tv_live_now_content_channel_item_prog_title);
            programTime = (TextView) controller.findViewById(R.id.tv_live_now_content_channel_item_prog_time);
            progressBar = (ProgressBar) controller.findViewById(R.id.tv_live_now_content_channel_item_progressbar);

            // Media controller
            controller.addContentActionView(R.layout.tv_live_landscape_content_action);
            restartButton = (ImageView) controller.findViewById(R.id.tv_live_restart_action);
            restartSeparator = (ImageView) controller.findViewById(R.id.tv_live_restart_separator);
            restartButton.setOnClickListener(clickListener);
            setRestartVisible(false);
            moinsButton = (ImageButton) controller.findViewById(R.id.tv_live_prog_moins_action);
            // The tap areas of the program buttons are expanded by 20 px on each side.
            DisplayHelper.expandTouchArea(moinsButton, 20, 20, 20, 20);
            moinsButton.setOnClickListener(clickListener);
            padButton = (Button) controller.findViewById(R.id.tv_live_show_pad_action);
            padButton.setOnClickListener(clickListener);
            plusButton = (ImageButton) controller.findViewById(R.id.tv_live_prog_plus_action);
            DisplayHelper.expandTouchArea(plusButton, 20, 20, 20, 20);
            plusButton.setOnClickListener(clickListener);

            // Landscape maximize (tablet)
            maximizeSeparator = controller.findViewById(R.id.tv_live_landscape_maximize_separator);
            maximizeButton = (ImageButton) controller.findViewById(R.id.tv_live_landscape_maximize_action);
            maximizeButton.setOnClickListener(clickListener);
            // The landscape maximize action is kept on tablets only. Its listener is attached on
            // every device.
            if (!SystemBarPadding.isTablet(activity)) {
                maximizeSeparator.setVisibility(View.GONE);
                maximizeButton.setVisibility(View.GONE);
            }

            // Other panels
            numpad = new NumpadController(numpadListener);
            epgDetail = new EpgDetailPanel(epgDetailListener);

            // Left menu management
            controller.setLeftMenuAdapter(leftMenuAdapter);
        }

        /**
         * Close the left menu
         * @return true if the leftmenu was open
         */
        public boolean closeLeftMenuIfOpen() {
            if (controller.isOptionsPanelVisible()) {
                controller.resetOptionsPanel();
                return true;
            }
            return false;
        }

        /**
         * Show error view
         * @param message the error message to show
         * @param retry true for showing the retry button
         */
        public void showError(final String message, final boolean retry) {
            controller.showError(message);
        }

        /**
         * Hide the error view
         */
        public void hideError() {
            controller.hideError();
        }

        /**
         * Hide controls
         */
        public void hideControls() {
            controller.stopBrightness();
        }

        /**
         * Set the loading state
         * @param loading true to show the loading spinner
         */
        public void setLoading(boolean loading) {
            controller.setLoadingState(loading ? VideoPlayer.PlayerState.LOADING : VideoPlayer.PlayerState.IDLE, true);
        }

        /**
         * Set the controls state
         * @param visibility the state to apply
         */
        public void setControlsState(MediaPlayerControllerView.ControlsVisibility visibility) {
            controller.setMediaControlsVisibility(visibility);
        }

        /**
         * Show the controls for a channel
         */
        public void showControlsForChannel() {
            controller.startUpdates();
        }

        /**
         * Hide the media controls
         */
        public void hideMediaControls() {
            controller.setLeftMenuOpen(false);
        }

        /**
         * Release resources
         */
        public void release() {
            controller.release();
            epgDetail.clearAdapter();
            if (miniGuide != null) {
                miniGuide.setLiveMiniGuideAdapter(null);
                miniGuide.setTvGenericChannelSelectorListener(null);
            }
        }

        /**
         * Set subtitle
         * @param subtitle the subtitle to set
         */
        public void setSubtitle(VideoPlayer.TimedTextCue subtitle) {
            controller.setSubtitle(subtitle);
        }

        /**
         * Start
         */
        public void onStart() {
            controller.pauseUpdates();
        }

        /**
         * Stop
         */
        public void onStop() {
            controller.resumeUpdates();
        }

        /**
         * Set the channel selector listener 
         * @param channelSelectorListener the listener
         */
        public void setChannelSelectorListener(TvGenericChannelSelectorView.TvGenericChannelSelectorListener channelSelectorListener) {
            // Mini guide
            if (miniGuide != null) {
                miniGuide.setTvGenericChannelSelectorListener(channelSelectorListener);
            }
        }

        /**
         * Set the max value and the progress value
         * @param pos the new progress
         * @param max the new max value
         */
        public void setProgress(int pos, int max) {
            progressBar.setMax(max);
            progressBar.setProgress(pos);
            controller.setBarType(4, false);
        }

        /**
         * Set the restart action visibility
         * @param enable true to enable and show the restart action
         */
        public void setRestartVisible(boolean enable) {
            if (enable) {
                restartButton.setVisibility(View.VISIBLE);
                restartSeparator.setVisibility(View.VISIBLE);
            } else {
                restartButton.setVisibility(View.GONE);
                restartSeparator.setVisibility(View.GONE);
            }
        }

        /**
         * Set media adapter
         * @param mediaAdapter The media adapter to set
         */
        public void setMediaAdapter(MediaPlayerControllerView.MediaAdapter mediaAdapter) {
            controller.setMediaAdapter(mediaAdapter);
            this.mediaAdapter = mediaAdapter;
        }

        /**
         * Show landscape view
         * @param visible true to show the landscape view
         */
        public void setVisibleLandscape(boolean visible) {
            if (visible) {
                contentView.setVisibility(View.VISIBLE);
                controller.resumeUpdates();
                controller.refresh();
                controller.setVisibility(View.VISIBLE);
            } else {
                contentView.setVisibility(View.GONE);
                controller.pauseUpdates();
                controller.refresh();
                controller.setVisibility(View.GONE);

                hideMediaControls();
                epgDetail.hide();
            }
        }

        /**
         * Hide epg detail
         */
        public void hideEpgDetail() {
            epgDetail.hide();
        }

        /**
         * Return if the controls is in shown state
         * @return true if the controls are shown in landscape mode
         */
        public boolean isControlsShown() {
            return controller.isControlsShown();
        }

        /**
         * Callback when the epg has been updated
         * @param timeSlot the timeslot
         * @param epgData the EPG data
         */
        public void onEpgUpdated(EpgService.ProgramTimeSlot timeSlot, List<EpgChannelPrograms> epgData) {
            // Only the NNTT2 time slot refreshes the mini guide programs. Every update refreshes
            // the channel info.
            if (timeSlot == EpgService.ProgramTimeSlot.NNTT2 && miniGuide != null) {
                miniGuide.refreshGuide();
            }
            updateChannelInfo();
        }

        /**
         * Refresh channels for miniguide
         * @param timeSlot the timeslot
         * @param channels refresh list of channels
         */
        public void onChannelsUpdated(EpgService.ProgramTimeSlot timeSlot, List<SFRChannel> channels) {
            // Nothing else to do...
        }

        /** Thematic adapter */
        private ThematicAdapter thematicAdapter;

        /**
         * Set thematic list
         * @param thematic the thematic
         * @param thematics thematic list
         */
        public void setThematicList(SFRChannelThematic thematic, List<SFRChannelThematic> thematics) {
            this.thematics = thematics;

            // refresh adapter
            if (thematicAdapter != null) {
                thematicAdapter.setThematics(thematics);
                thematicAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Callback when a thematic has been removed
         * @param thematic the thematic
         */
        public void onThematicRemoved(SFRChannelThematic thematic) {
        }

        /**
         * Callback when a new thematic has been selected
         * @param thematic the selected thematic
         */
        public void onThematicChanged(SFRChannelThematic thematic) {
            // Update progress / program
            updateChannelInfo();
        }
        
        /**
         * Callback when a new set of channels is loaded 
         * @param thematic the thematic
         * @param channels the new channels
         */
        public void onThematicChannels(SFRChannelThematic thematic, List<SFRChannel> channels) {

            // Refresh 
            if (miniGuide != null) {
                miniGuide.onGuideChanged();
            }
            updateChannelInfo();
        }

        /**
         * Update current channel/program info
         */
        public void updateChannelInfo() {
            // State
            LiveTvFragment.LiveState programProvider = (channelProviderRef != null) 
            ? channelProviderRef.get()
            : null;
            SFRChannel currentChannel = null;
            if (programProvider != null) {
                currentChannel = programProvider.getCurrentChannel();
                if (currentChannel != null) {
                    // Channel number on the numpad button
                    padButton.setText(String.valueOf(currentChannel.getNumber()));

                    // Logo
                    ImageLoader imageLoader = ImageLoader.getInstance(activity);
                    imageLoader.into(channelLogo);
                    try {
                        imageLoader
                        .loadPath(currentChannel.getLogo())
                        .into(channelLogo);
                        channelLogo.setVisibility(View.VISIBLE);
                    } catch (ServiceException e) {
                        // Unable to load path: no logo...
                        channelLogo.setVisibility(View.GONE);
                    }
                }

                // Program
                SFREpgProgram epgProgram = programProvider.getCurrentProgram();
                // The UNAVAILABLE program is treated like a missing one. The title falls back to
                // the channel name and the time is hidden. With no channel either, the title is
                // emptied.
                if (epgProgram != null && !epgProgram.equals(SFREpgProgram.UNAVAILABLE)) {
                    int max = (int) (epgProgram.getEndDateMs() - epgProgram.getStartDateMs()),
                            pos = (int) (DateUtils.now() - epgProgram.getStartDateMs());

                    programTitle.setText(epgProgram.getTitle());
                    programTime.setVisibility(View.VISIBLE);
                    programTime.setText(activity.getString(
                            R.string.tv_program_time,
                            DateUtils.formatTime(epgProgram.getStartDateMs()),
                            DateUtils.formatTime(epgProgram.getEndDateMs())
                    ));
                    progressBar.setVisibility(View.VISIBLE);
                    setProgress(pos, max);
                } else {
                    if (currentChannel != null) {
                        programTitle.setText(currentChannel.getTitle());
                        programTime.setVisibility(View.GONE);
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        programTitle.setText("");
                        programTime.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        /**
         * Start loading channel
         * @param channelId The new channel id
         */
        public void startChannelLoading(String channelId) {
            updateChannelInfo();
        }
    }

    /**
     * Show epg for current channel
     */
    private class EpgDetailPanel {
        /** Listener */
        private EpgDetailListener listener;

        /** Recycler view */
        private RecyclerView recyclerView;

        /**
         * Constructor
         * @param listener The listener
         */
        public EpgDetailPanel(EpgDetailListener listener) {
            this.listener = listener;

            recyclerView = (RecyclerView) rootView.findViewById(R.id.tv_live_landscape_epg_detail_fullscreen);
            recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
            recyclerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the detail list hides it and reports the dismissal.
                    recyclerView.setVisibility(View.GONE);
                    EpgDetailPanel.this.listener.onDismiss();
                }
            });
        }

        /**
         * Hide detail
         */
        public void hide() {
            recyclerView.setVisibility(View.GONE);
            // Hiding also drops the adapter, so the detail list must be given its data again
            // before it is shown.
            recyclerView.setAdapter(null);
        }
        
        /**
         * Clear the current adpter
         */
        public void clearAdapter() {
            recyclerView.setAdapter(null);
        }
    }

    /**
     * Controller used to handle numapd actions
     */
    private class NumpadController {
        /** Listener */
        private final NumpadListener listener;
        /** Dialog container */
        private ViewGroup dialogContainer, dialogView;
        /** Text view */
        private TextView channelNumberText, channelNameText;
        /** Button actions */
        private View.OnClickListener keyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tv_live_landscape_numpad_key0) {
                    appendDigit(0);
                } else if (v.getId() == R.id.tv_live_landscape_numpad_key1) {
                    appendDigit(1);
                } else if (v.getId() == R.id.tv_live_landscape_numpad_key2) {
                    appendDigit(2);
                } else if (v.getId() == R.id.tv_live_landscape_numpad_key3) {
                    appendDigit(3);
                } else if (v.getId() == R.id.tv_live_landscape_numpad_key4) {
                    appendDigit(4);
                } else if (v.getId() == R.id.tv_live_landscape_numpad_key5) {
                    appendDigit(5);
                } else if (v.getId() == R.id.tv_live_landscape_numpad_key6) {
                    appendDigit(6);
                } else if (v.getId() == R.id.tv_live_landscape_numpad_key7) {
                    appendDigit(7);
                } else if (v.getId() == R.id.tv_live_landscape_numpad_key8) {
                    appendDigit(8);
                } else if (v.getId() == R.id.tv_live_landscape_numpad_key9) {
                    appendDigit(9);
                } else if (v.getId() == R.id.tv_live_landscape_numpad_delete) {
                    // Delete last input digit
                    if (digits.size() >= 1) {
                        digits.remove(digits.size() - 1);
                    }
                    input = new StringBuffer();
                    updateDisplay();
                } else if (v.getId() == R.id.tv_live_landscape_numpad_validate) {
                    // Close dialog
                    dialogContainer.setVisibility(View.GONE);
                    // The dialog is hidden before the lookup. If no channel matches, the listener
                    // gets onValidated instead of a channel.
                    int number = computeNumber();
                    SFRChannel channel = findChannel(number);
                    if (channel != null) {
                        listener.onChannelSelected(channel);
                    } else {
                        listener.onValidated();
                    }
                }
            }
        };

        /** Digits */
        private ArrayList<Integer> digits = new ArrayList<Integer>();
        /** Input */
        private StringBuffer input = new StringBuffer();
        /** Current channel */
        private SFRChannel currentChannel;
        /** List of channels */
        private List<SFRChannel> channels;
        /** Digit sequence, not used by the numpad */
        private String secretCode = "11235813";

        /**
         * Constructor
         * @param listener numpad listener
         */
        public NumpadController(final NumpadListener listener) {
            this.listener = listener;

            this.dialogContainer = (ViewGroup)rootView.findViewById(R.id.tv_live_landscape_numpad_fullscreen);
            this.dialogContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the backdrop closes the numpad. It is reported as validated with no
                    // channel.
                    dialogContainer.setVisibility(View.GONE);
                    listener.onValidated();
                }
            });

            this.dialogView = (ViewGroup) rootView.findViewById(R.id.tv_live_landscape_numpad_dialog);
            // This empty listener consumes taps inside the dialog, so they do not reach the
            // backdrop and close it.
            this.dialogView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            this.channelNumberText = (TextView)dialogContainer.findViewById(R.id.tv_live_landscape_numpad_channel_number);
            this.channelNameText = (TextView)dialogContainer.findViewById(R.id.tv_live_landscape_numpad_channel_name);

            final ImageView deleteButton = (ImageView) dialogContainer.findViewById(R.id.tv_live_landscape_numpad_delete);
            // The touch area is expanded after the pending layout pass, by 50 px on each side.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    DisplayHelper.expandTouchArea(deleteButton, 50, 50, 50, 50);
                }
            });

            bindKey(dialogContainer, R.id.tv_live_landscape_numpad_delete);
            bindKey(dialogContainer, R.id.tv_live_landscape_numpad_key0);
            bindKey(dialogContainer, R.id.tv_live_landscape_numpad_key1);
            bindKey(dialogContainer, R.id.tv_live_landscape_numpad_key2);
            bindKey(dialogContainer, R.id.tv_live_landscape_numpad_key3);
            bindKey(dialogContainer, R.id.tv_live_landscape_numpad_key4);
            bindKey(dialogContainer, R.id.tv_live_landscape_numpad_key5);
            bindKey(dialogContainer, R.id.tv_live_landscape_numpad_key6);
            bindKey(dialogContainer, R.id.tv_live_landscape_numpad_key7);
            bindKey(dialogContainer, R.id.tv_live_landscape_numpad_key8);
            bindKey(dialogContainer, R.id.tv_live_landscape_numpad_key9);
            bindKey(dialogContainer, R.id.tv_live_landscape_numpad_validate);
        }

        /**
         * Bind the action
         * @param viewGroup The view group
         * @param actionId The key identifier
         */
        private void bindKey(ViewGroup viewGroup, int actionId) {
            View view = viewGroup.findViewById(actionId);
            view.setOnClickListener(keyListener);
        }

        /**
         * Reset UI state
         */
        private void reset() {
            digits = new ArrayList<Integer>();
            input = new StringBuffer();
        }

        /**
         * Append input numer
         * @param digit the digit to append
         */
        private void appendDigit(int digit) {
            // A leading 0 is dropped as soon as another digit follows. For example, 0 then 5 gives
            // [5].
            if (digits.size() > 0 && digits.get(0).intValue() == 0) {
                digits.remove(0);
            }

            // At most three digits are kept. A fourth digit starts a new number: 1, 2, 3, 4 gives
            // [4].
            if (digits.size() == 3) {
                digits.clear();
            }

            digits.add(digit);
            updateDisplay();
        }

        /**
         * Update number display
         */
        private void updateDisplay() {
            // Update display
            if (digits.size() == 0) {
                // updateDisplay needs currentChannel to be non-null. show() only gets here after
                // that check.
                channelNumberText.setText(String.valueOf(currentChannel.getNumber()));
                channelNameText.setText(currentChannel.getTitle());
            } else {
                // Compute number
                int number = computeNumber();
                channelNumberText.setText(String.valueOf(number));
                SFRChannel channel = findChannel(number);
                if (channel != null) {
                    channelNameText.setText(channel.getTitle());
                } else {
                    channelNameText.setText(R.string
                            .tv_livenumpad_no_channel);
                }
            }
        }

        /**
         * Compute the current number
         * @return the computed number
         */
        private int computeNumber() {
            int number = 0;
            // With no digits entered, the current channel's number is used. A validate with no
            // input therefore looks up the current channel's number.
            if (digits.size() == 0) {
                number = currentChannel.getNumber();
            } else {
                for (int i = 0; i < digits.size(); i++) {
                    // The number is built from the digits, most significant first. For example,
                    // [1, 2, 3] gives 100 + 20 + 3 = 123. Math.pow returns a double, and +=
                    // narrows the result back to int.
                    number += Math.pow(10, digits.size() - 1 - i) * digits.get(i);
                }
            }
            return number;
        }

        /**
         * Find channel
         * @param number the number
         * @return the channel associated to the number
         */
        public SFRChannel findChannel(Integer number) {
            if (number != null) {
                String numberStr = String.valueOf(number);

                // First pass, strict ordering
                for (SFRChannel channel : channels) {
                    if (String.valueOf(channel.getNumber()).startsWith(numberStr)) {
                        return channel;
                    }
                }

                // Second pass, loose ordering
                for (SFRChannel channel : channels) {
                    if (String.valueOf(channel.getNumber()).contains(numberStr)) {
                        return channel;
                    }
                }
            } else {
                // computeNumber returns an int, so the callers here never pass null.
                return currentChannel;
            }

            return null;
        }

        /**
         * Show dialog
         */
        public void show(int positionX, int positionY) {
            // Digits are reset and the controls locked before the provider is read. onError is the
            // only way out when the state cannot be read.
            reset();
            listener.onOpening();

            // State
            LiveTvFragment.LiveState programProvider = (channelProviderRef != null) 
            ? channelProviderRef.get()
            : null;
            if (programProvider != null) {
                currentChannel = programProvider.getCurrentChannel();
                channels = programProvider.thematicChannels;
                // The numpad needs both the current channel and the thematic channel list. If
                // either is missing, onError restores the controls that onOpening had locked.
                if (currentChannel == null || channels == null) {
                    listener.onError();
                    return;
                }
            } else {
                listener.onError();
                return;
            }

            // Update content
            updateDisplay();
            dialogContainer.setVisibility(View.VISIBLE);
            listener.onShown();

            // Only positive coordinates move the dialog. show(-1, -1) keeps the position from the
            // layout.
            if (positionX > 0) {
                dialogView.setX(positionX);
            }
            if (positionY > 0) {
                dialogView.setY(positionY);
            }
        }
    }

    /**
     * Possible view states
     */
    public enum ViewState {
        /**
         * SHOWING and HIDING mean a fade is running. SHOWN and HIDE are set when a fade completes.
         */
        SHOWN, SHOWING, HIDE, HIDING
    }

    /**
     * Interface used to list the possible screen mode
     */
    public static interface ScreenModeController extends View.OnTouchListener {
        /**
         * Possible screen modes
         */
        public enum ScreenMode {
            /**
             * OUT is reported by MainController when the PIP service has stopped while in PIP.
             * UNDEF is reported by PipController during transitional states.
             */
            MAIN, LANDSCAPE, PIP, OUT, UNDEF
        }

        /**
         * Get the current mode
         * @return the curent mode
         */
        public ScreenMode getMode();

        /**
         * Set the mode
         * @param mode the to set
         */
        public void setMode(ScreenMode mode);

        /**
         * Enable or disable drag events
         * @param enable true to enable drag events, false to disable them
         */
        public void setDragEnabled(boolean enable);

        /**
         * Call when the root layout has changed
         * @param portrait true for portrait mode, false for landscape mode
         * @param width the new width
         * @param height the new height
         */
        public void updateLayout(boolean portrait, final int width, final int height);

        /**
         * Is portrait mode (can be forced in a PiP context)
         * @return true if the current mode is the portrait mode
         */
        public boolean isPortraitMode();

        /**
         * Reset to the main mode
         */
        public void resetToMain();
    }

    /**
     * Screen listener interface
     */
    public static interface ScreenListener {
        /**
         * Called when the PiP view is out of the screen
         */
        public void onPipDetached();

        /**
         * Callback when a channel has been selected
         * @param channel the selected channel
         */
        public void onChannelPicked(SFRChannel channel);

        /**
         * Triggered when restart clicked
         * @param enabled whether the restart action is enabled
         */
        public void onRestartClicked(boolean enabled);

        /**
         * Notify for the pip bounds
         * @param x new x
         * @param y new y
         * @param width new width
         * @param height new height
         */
        public void onPipBoundsChanged(int x, int y, int width, int height);

        /**
         * Landscape full screen entered
         */
        public void onLandscapeEntered();

        /**
         * Select the previous program
         */
        public void onPreviousProgram();

        /**
         * Select the next program
         */
        public void onNextProgram();

        /**
         * Main mode restored
         */
        public void onMainRestored();

        /**
         * Triggered when relaunch clicked
         */
        public void onRelaunchClicked();

    }

    /**
     * Interface used to notify the new mode to the listener
     */
    public static interface PipModeListener {
        /**
         * PiP mode changed
         * @param pip true for pip mode, false to switch back to main mode
         */
        public void onPipModeChanged(boolean pip);
    }

    /**
     * Epg detail listener interface
     */
    public static interface EpgDetailListener {
        /**
         * EPG detail dismissed
         */
        public void onDismiss();
    }

    /**
     * Numpad listener interface
     */
    public static interface NumpadListener {
        /**
         * Numpad action
         */
        public enum NumpadAction {
            RESTART
        }

        /**
         * Callback when shown
         */
        public void onShown();

        /**
         * Numpad starts opening
         */
        public void onOpening();

        /**
         * Numpad could not be shown
         */
        public void onError();

        /**
         * Numpad validated or dismissed without a channel
         */
        public void onValidated();

        /**
         * Callback when a channel has been picked
         * @param channel the selected channel
         */
        public void onChannelSelected(SFRChannel channel);
    }
}
