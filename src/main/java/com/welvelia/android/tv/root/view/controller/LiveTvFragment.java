/*
 * Runs the live TV screen. It builds an Overlay view, picks a player source (a cast loader, a
 * device presenter or a live presenter) and plays the current channel. It also loads thematics,
 * channel lists and EPG programs through an EpgService loader, whose ThematicListener callbacks
 * fill the shared LiveState and forward the data to the overlay. createScreen must run first: it
 * reads the navigation arguments, restores error state, chooses the channel and thematic, attaches
 * the player and starts the thematic load, and the first thematic callback then starts playback.
 * One Handler runs the repeating NNTT2 refreshes, the progress bar and bitrate logging, and
 * clearCallbacks stops them all.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ValueMatcher;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.navigation.BackStack;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.favorite.SFRPassportItem;
import com.welvelia.android.tv.model.ad.AdMetadata;
import com.welvelia.android.tv.model.ad.AdTiming;
import com.welvelia.android.tv.model.report.PlaybackAnalytics;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.background.pip.PIPService;
import com.welvelia.android.tv.root.data.source.EpgService.ThematicListener;
import com.welvelia.android.tv.root.data.account.ChannelStreamLoader;
import com.welvelia.android.tv.root.data.account.ChannelDataLoader;
import com.welvelia.android.tv.root.data.account.StreamPlayerController;
import com.welvelia.android.tv.root.helpers.ErrorHandler2;
import com.welvelia.android.tv.root.helpers.ImmersiveModeHelper;
import com.welvelia.android.tv.root.helpers.OverlayPermissions;
import com.welvelia.android.tv.root.helpers.ModeStore;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.root.view.DeviceStreamPresenter;
import com.welvelia.android.tv.root.view.LiveStreamPresenter;
import com.welvelia.android.tv.root.view.VideoView;
import com.welvelia.android.tv.root.view.ViewException;
import com.welvelia.android.tv.root.view.content.adapter.EpgProgramActions;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerListener;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.root.view.VideoPlayer.TimedTextCue;
import com.welvelia.android.tv.root.view.screen.Overlay;
import com.welvelia.android.tv.root.view.widget.CastPlayerListener;
import com.welvelia.android.tv.root.view.widget.MediaPlayerControllerView;
import com.welvelia.android.tv.root.view.widget.TvGenericChannelSelectorView;
import com.welvelia.android.tv.service.CastService;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Live Tv
 */
public class LiveTvFragment extends BaseTvScreen implements ValueMatcher, ImmersiveModeHelper.VisibilityFilter, ImmersiveModeHelper.OrientationFilter, ImmersiveModeHelper.SystemUiFilter {

    private static final Logger LOG = LoggerFactory.getLogger(LiveTvFragment.class);

    /**
     * Static, so every instance shares it. It is only read in updateProgramInfo, where true shows
     * the restart option before any cast or program check is made.
     */
    private static boolean sPlaybackLocked = false;

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup parent, String path, Bundle args) {
        // Delegates to createScreen, which returns the Overlay as the ViewProvider.
        return createScreen(inflater, parent, path, args);
    }

    /**
     * Instance field initializers such as channelRepository and sessionHelper run after this super
     * call returns, so they see whatever the base constructor has prepared, including the app
     * reference they cast.
     */
    public LiveTvFragment(ActivityHost root, Bundle arguments) {
        super(root, arguments);
    }

    /**
     * getCurrentChannel resolves liveState.channelId through the channel service and returns null
     * on lookup failure. In that case playChannel only resets its flags and reattaches the player.
     */
    private void refreshCurrentChannel() {
        playChannel(liveState.getCurrentChannel());
    }

    /**
     * Every channel switch in this class ends here. Clearing resumingFromPlayer means a later
     * player error is reported instead of silently retried, and onMainRestored reattaches the
     * current player to the overlay's video container before anything else runs.
     */
    private void playChannel(SFRChannel channel) {
        resumingFromPlayer = false;
        pipCallback.onMainRestored();

        // A null channel, for example when findAvailable finds no neighbour or the id lookup
        // fails, leaves playback untouched.
        if (channel != null) {

            // Same channel already playing locally: only show the controls again
            if (TextUtils.equals(liveState.channelId, channel.getId()) && playerSource.onHide() == PlayerState.PLAY && !(playerSource instanceof ChannelStreamLoader)) {
                if (screen != null) {
                    ((Overlay)screen).setControlsState(MediaPlayerControllerView.ControlsVisibility.SHOW_WITH_DELAYED_HIDE);
                }
            } else {
                // Calls the player callback directly so the overlay shows its loading indicator
                // before the new stream request starts.
                playerCallback.onStart();

                // The previous load task is cancelled with interruption, so only the most recent
                // channel request keeps running.
                if (channelTask != null) {
                    channelTask.cancel(true);
                }
                // startPlayback returns null when no screen exists, so channelTask can be null
                // afterwards; every reader checks for that.
                channelTask = startPlayback(channel);
            }

            // Removing the callback before posting keeps a single progress loop.
            // epgProgressRunnable re-posts itself every 10 s, so posting without removing would
            // stack parallel loops.
            handler2.removeCallbacks(epgProgressRunnable);
            handler2.post(epgProgressRunnable);
        }
    }

    /**
     * Used when a favorite is toggled. It asks the player source for the channel's EPG stream and,
     * unlike playChannel, neither changes liveState.channelId nor cancels channelTask.
     */
    private void selectChannel(SFRChannel channel) {
        pipCallback.onMainRestored();
        if (channel != null) {
            if (screen != null) {
                playerSource.loadEpgStream(channel);
            }

            handler2.removeCallbacks(epgProgressRunnable);
            handler2.post(epgProgressRunnable);
        }
    }

    /**
     * Cast mode here means only that the player source is a StreamPlayerController.
     * updateProgramInfo, the channel selector and onDetailVisibilityChanged branch on it.
     */
    private boolean isCastMode() {
        return playerSource instanceof StreamPlayerController;
    }

    ///////// ErrorHandling

    @Override
    public ErrorHandler2 getMenuHelper() {
        // Built lazily once and cached in menuHelper. Its ErrorListener closes over this fragment
        // and reads screen and liveState when it is invoked, not when it is built.
        if (menuHelper == null) {
            menuHelper = new ErrorHandler2(activity, (ConfigProvider)app, this, new ErrorHandler2.ErrorListener() {
                @Override
                public void onError(String path, String description, final Exception cause) {
                    // A retry is offered for every error except when the channel service reports
                    // the current channel as IN_OPTION. In that case showError gets false.
                    boolean retryable = true;
                    if (screen != null) {
                        // errorShown makes onRelaunchClicked and setPlaying reload the channel
                        // instead of resuming the released player.
                        errorShown = true;

                        ChannelService2.ChannelAvailability availability = ((SFRTvApplication)app).getServiceProvider().getChannelService().getAvailability(liveState.getCurrentChannel());
                        ((Overlay) screen).showError(description, availability == ChannelService2.ChannelAvailability.IN_OPTION ? false : retryable);
                        ((Overlay) screen).setControlsState(MediaPlayerControllerView.ControlsVisibility.LOCK_SHOW);

                        // The player is released after the error is shown. Playback comes back
                        // only through reloadChannel or another playChannel, which start a fresh
                        // load.
                        if (playerSource != null) {
                            playerSource.release();
                        }
                    }
                }

                @Override
                public void onRetry() {
                    // Rewrites the top back-stack entry for /live so that, when the route is
                    // rebuilt, createScreen finds errorChannelThematic and errorChannelId and
                    // restores this channel and thematic instead of the passport defaults.
                    BackStack.Entry back = getRouter().getStack().peek();

                    if (back != null) {
                        Bundle argsBundle = back.bundle;
                        // If the top entry carries no bundle, a fresh one is used, so both keys
                        // can still be stored.
                        if (argsBundle == null) {
                            argsBundle = new Bundle();
                        }

                        SFRChannelThematic selected;
                        // The search thematic is never stored for restore. When it is selected,
                        // the all thematic's label is written instead. Example: selected id equals
                        // search's label, so errorChannelThematic receives all's label.
                        if (liveState.getSelectedThematicId().equalsIgnoreCase(SFRChannelThematic.search.getLabel())) {
                            selected = SFRChannelThematic.all;
                        } else {
                            selected = liveState.getSelectedThematic();
                        }

                        if (selected != null) {
                            argsBundle.putSerializable("errorChannelThematic", selected.getLabel());
                        }
                        if (liveState.getCurrentChannel() != null) {
                            argsBundle.putString("errorChannelId", liveState.getCurrentChannel().getId());
                        }

                        // setState and setTransition receive the same bundle with the INNER panel,
                        // as in createScreen's cleanup of these keys.
                        getRouter().getStack().setState("/live", argsBundle);
                        getRouter().getStack().setTransition("/live", argsBundle, KeyHandlingScreen.PanelPosition.INNER);
                    }
                }
            });
        }
        return menuHelper;
    }

    /**
     * Errors are ignored without a screen. Otherwise the exception goes to the ErrorHandler2 from
     * getMenuHelper under the /live path, whose listener above is where the overlay shows errors.
     */
    private void showError(Exception e) {
        if (screen != null) {
            getMenuHelper().handleError("/live", e);
        }
    }

    /**
     * Stores the channel id in liveState before the load starts, so getCurrentChannel,
     * getCurrentProgram and the progress loop follow the new channel at once. Without a screen
     * nothing changes and null is returned.
     */
    private AsyncTask startPlayback(SFRChannel channel) {
        AsyncTask res = null;
        if (screen != null) {
            liveState.channelId = channel.getId();
            ((Overlay)screen).startChannelLoading(liveState.channelId);
            res = playerSource.loadStream(channel);
        }

        return res;
    }

    // PIP Support

    private void handlePipRequest(boolean needsBackNavigation) {
        // true asks for picture-in-picture: with overlay permission, phones are forced to portrait
        // and the overlay enters PIP mode; without it, permission is requested and a snackbar
        // appears if the platform refuses. false restores the MAIN screen mode.
        if (screen != null) {
            if (needsBackNavigation) {
                if (OverlayPermissions.canDrawOverlays(activity)) {
                    // Tablets keep their current orientation, both here and in every other
                    // applyOrientation caller.
                    if (!SystemBarPadding.isTablet(activity)) {
                        applyOrientation(MainView.Orientation.PORTRAIT, Overlay.ScreenModeController.ScreenMode.PIP);
                    }
                    ((Overlay) screen).applyScreenMode(true, Overlay.ScreenModeController.ScreenMode.PIP);
                } else {
                    try {
                        // When the request throws PermissionDisabledException, the PIP disabled
                        // message is shown with duration 0.
                        OverlayPermissions.requestOverlayPermission((SFRTvApplication) app);
                    } catch (OverlayPermissions.PermissionDisabledException e) {
                        ((Overlay) screen).showSnackbar(activity.getString(R.string.pip_disabled_error), 0);
                    }
                }
            } else {
                // Reset size of screen
                ((Overlay) screen).applyScreenMode(true, Overlay.ScreenModeController.ScreenMode.MAIN);
            }
        }
    }


    /**
     * lastOrientationMode and orientationRequestTime are written together by applyOrientation.
     * onConfigChanged uses them to tell whether a configuration change answers a request made less
     * than 1000 ms earlier.
     */
    private Overlay.ScreenModeController.ScreenMode lastOrientationMode = null;
    /**
     * Created when the fragment is constructed, so posted runnables run on that thread's looper.
     * Every runnable posted here is removed by clearCallbacks.
     */
    private Handler handler2 = new Handler();
    private long orientationRequestTime;

    /**
     * Scheduled 5 s after a forced portrait or landscape request. On phones it hands orientation
     * back to the sensor so the user can rotate freely again.
     */
    private Runnable hideOrientationRunnable = new Runnable() {
        @Override
        public void run() {
            if (!SystemBarPadding.isTablet(activity)) {
                applyOrientation(MainView.Orientation.SENSOR, null);
            }
        }
    };

    /**
     * Tries to set orientation for Live Tv screen.
     * @param orientation Screen orientation to apply.
     * @param mode Screen mode to be applied for resize & tablet management
     */
    private void applyOrientation(MainView.Orientation orientation, Overlay.ScreenModeController.ScreenMode mode) {
        // Example: applyOrientation(PORTRAIT, MAIN) at time t records MAIN and t, requests
        // portrait, and at t+5000 hideOrientationRunnable requests SENSOR. A SENSOR request
        // schedules nothing. Each PORTRAIT or LANDSCAPE call queues its own runnable without
        // removing earlier ones.
        lastOrientationMode = mode;
        orientationRequestTime = DateUtils.now();

        switch (orientation) {
            case PORTRAIT:
            case LANDSCAPE:
                handler2.postDelayed(hideOrientationRunnable, 5000L);
                break;
            default:
                break;
        }

        ((MainView)activity).setOrientation(orientation);
    }

    // LIVE //

    /**
     * Creates the Live Tv screen.
     */
    public Overlay createScreen(LayoutInflater inflater, ViewGroup screenParent, String path, Bundle args) {
        // Steps run in this order: base inflation, page-view tracking, overlay creation or reuse,
        // decoding of error arguments, player source choice, cast registration, thematic load,
        // channel and thematic selection, screen mode, overlay wiring, refresh scheduling and
        // back-stack cleanup.
        super.inflateScreen(inflater, screenParent, path, args);

        // Log Page View
        ((SFRTvApplication)app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder()
                .setType(Report.ReportType.VIEW)
                .setKey(Report.ReportKey.VIEW_TV_HOME)
                .build());

        // Kept so the cast callbacks and onBackPressed can rebuild the player source later with
        // the same arguments, including view_loaded_from_pip.
        savedArguments = args;
        activity.setTitle(R.string.tv_menu_live);

        // The Overlay is created once and reused across calls. Only the first creation sets the
        // PIP listener and, on tablets, the channel selector behavior; later calls only swap the
        // screen listener.
        if (screen == null) {
            screen = new Overlay(inflater, screenParent, (SFRTvApplication) app, activity, pipCallback);
            ((Overlay) screen).setPipModeListener(pipModeListener, toolbar);
            if (SystemBarPadding.isTablet(app)) {
                ((Overlay) screen).setChannelBehavior(channelSelectorCallback);
            }
        } else {
            ((Overlay) screen).setScreenListener(pipCallback);
        }

        if (toolbar == null) {
            getToolbarController().reset();
        }

        // Cleared on every call and set again only when the arguments carry a non-empty
        // errorChannelId. The next EPG callback that is not the first one consumes it.
        pendingErrorChannel = false;

        // init channel, thematic, and initial progress
        if (args != null) {
            // Decides whether playback starts on its own. Returning from an error screen with a
            // channel id shows the error and waits. Example: back_from_error_account=false with
            // errorChannelId="x" sets initialLoad false, shows the authentication message and sets
            // pendingErrorChannel true.
            if (args.containsKey("back_from_error_screen") && args.containsKey("errorChannelId")) {
                initialLoad = false;
                errorShown = true;

                if (args.containsKey("back_from_error_description")) {
                    ((Overlay) screen).showError(args.getString("back_from_error_description"), false);
                }

                pendingErrorChannel = !TextUtils.isEmpty(args.getString("errorChannelId"));

            } else if (args.containsKey("back_from_error_account")) {
                // true means the account issue is gone and playback starts normally. false keeps
                // the screen idle with the authentication error.
                initialLoad = args.getBoolean("back_from_error_account");
                if (!initialLoad) {
                    ((Overlay) screen).showError(activity.getString(R.string.tv_live_authentication_issue), false);
                    if (args.containsKey("errorChannelId")) {
                        pendingErrorChannel = !TextUtils.isEmpty(args.getString("errorChannelId"));
                    }
                }
            } else if (args.containsKey("somethingHasChanged")) {
                // Same pattern as the account case, but false shows the max device message.
                initialLoad = args.getBoolean("somethingHasChanged");
                if (!initialLoad) {
                    ((Overlay) screen).showError(activity.getString(R.string.tv_live_max_device_issue), false);
                    if (args.containsKey("errorChannelId")) {
                        pendingErrorChannel = !TextUtils.isEmpty(args.getString("errorChannelId"));
                    }
                }
            } else {
                initialLoad = true;
            }
        } else {
            initialLoad = true;
        }
        // firstEpgLoad is re-armed only when playback will start, so the first EPG callback clears
        // stale EPG for the current channel.
        if (initialLoad) {
            firstEpgLoad = true;
        }

        // Runs before the thematic load because the thematic callbacks call playerSource.onHide()
        // and startPlayback on it.
        updatePlayerSource(args);

        // Register CAST listener
        VideoCastManager.getInstance().addVideoCastConsumer(castConsumer);

        // Init with thematic
        thematicLoadCount = 0;
        // thematicLoadCount was just reset to 0, so the first onThematicChannels after this load
        // counts as 1, the only case that starts playback.
        channelRepository.loadThematics(epgCallback);

        boolean updateBackStack = false;
        // Channel id priority: errorChannelId from an error return, then an explicit channelId,
        // then the passport's stored CHANNEL item. updateBackStack is set only when error keys
        // were consumed.
        if (args != null && args.containsKey("errorChannelId")) {
            liveState.channelId = args.getString("errorChannelId");
            updateBackStack = true;
        } else if (args != null && args.containsKey("channelId")) {
            String newChannelId = args.getString("channelId");

            // Asking for the channel already held in liveState turns off initialLoad. The first
            // thematic callback then skips restarting local playback and only syncs with a cast
            // session.
            if (TextUtils.equals(liveState.channelId, newChannelId)) {
                initialLoad = false;
            } else {
                liveState.channelId = newChannelId;
            }

        } else {
            // Falls back to the id that the passport service stores for the CHANNEL item type.
            liveState.channelId = ((SFRTvApplication)app).getServiceProvider().getPassportService().findPassportItem(SFRPassportItem.ItemType.CHANNEL).getId();
        }

        // The thematic follows the same rule: the error key wins, otherwise the passport's
        // CHANNEL_THEMATIC item.
        if (args != null && args.containsKey("errorChannelThematic")) {
            liveState.setSelectedThematicId(args.getString("errorChannelThematic"));
            updateBackStack = true;
        } else {
            liveState.setSelectedThematicId(((SFRTvApplication)app).getServiceProvider().getPassportService().findPassportItem(SFRPassportItem.ItemType.CHANNEL_THEMATIC).getId());
        }

        // The loading state for the chosen id is shown only when the first thematic callback will
        // start playback.
        if (initialLoad) {
            ((Overlay) screen).startChannelLoading(liveState.channelId);
        }

        // Phones not in portrait open in LANDSCAPE mode, and initMode records it so
        // onConfigChanged reloads the thematics once when the landscape configuration arrives.
        // Tablets always open in MAIN.
        if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT && !SystemBarPadding.isTablet(app)) {
            ((Overlay) screen).applyScreenMode(false, Overlay.ScreenModeController.ScreenMode.LANDSCAPE);
            initMode = InitMode.LIVE_INIT_IN_LANDSCAPE;
        } else {
            ((Overlay) screen).applyScreenMode(true, Overlay.ScreenModeController.ScreenMode.MAIN);
            initMode = InitMode.LIVE_INIT_IN_PORTRAIT;
        }
        ((Overlay) screen).setChannelProvider(liveState);
        ((Overlay) screen).setMiniGuideRef(selectorCallback);
        ((Overlay) screen).setChannelSelectorListener(channelSelectorListener);
        ((Overlay) screen).setMediaAdapter(controllerCallback);

        // Removing first keeps a single 60 s NNTT2 loop even when createScreen runs again. The
        // first thematic callback moves this refresh to 2 s.
        handler2.removeCallbacks(nnttRefresh);
        handler2.postDelayed(nnttRefresh, 60000L);

        // Drop the error arguments from the back stack entry once consumed
        if (updateBackStack) {
            // Only errorChannelId and errorChannelThematic are removed, so a later rebuild of
            // /live takes the channelId or passport path instead of restoring the error channel
            // again. Other error keys stay in the bundle.
            BackStack.Entry back = getRouter().getStack().peek();
            if (back != null) {
                Bundle argsBundle = back.bundle;
                if (argsBundle != null) {
                    argsBundle.remove("errorChannelId");
                    argsBundle.remove("errorChannelThematic");
                }

                getRouter().getStack().setState("/live", argsBundle);
                getRouter().getStack().setTransition("/live", argsBundle, KeyHandlingScreen.PanelPosition.INNER);
            }
        }

        return (Overlay)screen;
    }

    /**
     * Chooses the player from the cast state. The declared type of playerSource is the view
     * package's ChannelStreamLoader, while the imported data.account ChannelStreamLoader is the
     * one created for cast. Whatever is chosen is then wired to playerCallback. The code assumes
     * screen is set when it reaches the final attach.
     */
    private void updatePlayerSource(Bundle args) {
        if (((SFRTvApplication) app).getServiceProvider().getCastService().isConnected()) {
            // In cast mode
            playerSource = new ChannelStreamLoader((SFRTvApplication) app);
            // With cast connected, initialLoad is false, so the first thematic callback follows
            // the cast session's channel instead of loading locally. The PIP option is hidden.
            initialLoad = false;
            if (screen != null) {
                ((Overlay)screen).setPipOptionVisible(false);
            }
        } else {
            if (screen != null) {
                ((Overlay)screen).setPipOptionVisible(true);
                handlePipRequest(false);
            }

            // From PIP service
            final boolean fromPip = args != null && args.containsKey("view_loaded_from_pip");
            // After returning from the PIP service, the player held by the playback service's
            // VideoView payload is reused when it has the view package's ChannelStreamLoader type,
            // so the stream keeps playing.
            if (fromPip) {
                VideoView view;
                try {
                    view = (VideoView) ((SFRTvApplication) app).getServiceProvider().getPlaybackService().getPayload();
                    // A ViewException from getPayload leaves playerSource as it was. If that is
                    // still null, the setting-based switch below creates one.
                    if (view.getPlayer() instanceof com.welvelia.android.tv.root.view.ChannelStreamLoader) {
                        playerSource = (com.welvelia.android.tv.root.view.ChannelStreamLoader) view.getPlayer();
                    }
                } catch (ViewException e) {
                    // Keep the current player source
                }
            }
            // Also runs when the PIP payload supplied no player, so playerSource is never left
            // null on the non-cast path.
            if (!fromPip || playerSource == null) {
                switch (SettingsStore.getVideoMode(app)) {
                    case NATIVE:
                        // An existing DeviceStreamPresenter is reused with its proxy turned on.
                        // Any other source, or none, is replaced. Switching the video mode setting
                        // therefore swaps the presenter on the next call.
                        if (playerSource == null || !(playerSource instanceof DeviceStreamPresenter)) {
                            playerSource = new DeviceStreamPresenter((ConfigProvider) app);
                        } else {
                            ((DeviceStreamPresenter)playerSource).setProxyEnabled(true);
                        }
                        break;
                    default:
                        if (playerSource == null || !(playerSource instanceof LiveStreamPresenter)) {
                            playerSource = new LiveStreamPresenter((ConfigProvider) app);
                        }
                        break;
                }
            }
        }

        // playerCallback is both the listener and the attach callback. onMainRestored and
        // onBackPressed attach again to the same container.
        playerSource.setListener(playerCallback);
        playerSource.attach(((Overlay) screen).getVideoContainer(), playerCallback);
    }

    private Bundle savedArguments;

    /**
     * Counts onThematicChannels results since the last createScreen. Only the value 1 starts
     * playback and the 2 s NNTT2 refresh. Later loads from onThematicsLoaded, onThematicSelected
     * or the landscape reload only update the lists.
     */
    private int thematicLoadCount = 0;

    /**
     * When true, the next EPG callback clears the current channel's EPG on the overlay. It is set
     * by createScreen on initial load and by every thematic selection.
     */
    private boolean firstEpgLoad = true;
    /**
     * Set when /live is rebuilt after an error with a channel id. The next EPG callback that is
     * not the first shows the EPG message for that channel once, then clears it.
     */
    private boolean pendingErrorChannel = false;

    /**
     * The latest stream-loading task. It is cancelled before a new load and, without interruption,
     * in onShow and onTitleChanged.
     */
    protected AsyncTask channelTask;
    private com.welvelia.android.tv.root.view.ChannelStreamLoader playerSource;
    /**
     * Set by the controller's pause and cleared by playChannel. While true, a behind-live-window
     * or 500 error replays the channel instead of showing an error.
     */
    private boolean resumingFromPlayer = false;
    /**
     * Set by onStreamChanged, cleared by onStreamError and returned to the controls through
     * getStream.
     */
    private SFRStream currentStream;

    /**
     * LIVE_INIT_IN_LANDSCAPE makes the first landscape configuration change reload the thematics,
     * after which WORKAROUND_DONE stops any repeat until createScreen resets the mode.
     */
    private enum InitMode {
        LIVE_INIT_IN_PORTRAIT,
        LIVE_INIT_IN_LANDSCAPE,
        WORKAROUND_DONE
    }

    private InitMode initMode = InitMode.LIVE_INIT_IN_PORTRAIT;

    private boolean paused = true;
    /**
     * Decides whether relaunch and play requests reload the channel. Set by the error listener and
     * by an error return in createScreen, and cleared only by reloadChannel.
     */
    private boolean errorShown = false;

    /**
     * Registered in createScreen and removed in onTitleChanged and onShow. Its callbacks rebuild
     * the player source from savedArguments and replay the current channel.
     */
    private VideoCastConsumerImpl castConsumer = new VideoCastConsumerImpl() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onApplicationConnected(ApplicationMetadata metadata, String sessionId, boolean relaunched) {
            // When a cast application connects, the player source becomes the cast loader and the
            // current channel is replayed through it.
            if (screen != null) {
                updatePlayerSource(savedArguments);
                playChannel(liveState.getCurrentChannel());
            }
        }

        @Override
        public void onDisconnected() {
            // The local player is released only when it is a StreamPlayerController. A local
            // source is then rebuilt and the current channel replayed. Unlike the connect path,
            // neither call is guarded by a screen check.
            if (isCastMode()) {
                playerSource.release();
            }

            updatePlayerSource(savedArguments);

            playChannel(liveState.getCurrentChannel());
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            if (screen != null) {
                ((Overlay) screen).refreshChannelLists();
            }
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            // A live cast stream makes the screen follow the channel the cast service reports. A
            // buffered stream means on-demand media, so /live is dropped from the back stack and
            // the media player opens with a bundle built from the cast info.
            MediaStatus mediaStatus = sessionHelper.getMediaStatus();
            if (mediaStatus != null && mediaStatus.getMediaInfo() != null) {
                MediaInfo info = mediaStatus.getMediaInfo();
                if (info.getStreamType() == MediaInfo.STREAM_TYPE_LIVE) {
                    SFRChannel castedChannel = ((SFRTvApplication)app).getServiceProvider().getCastService().getChannel();
                    if (castedChannel != null) {
                        playChannel(castedChannel);
                    }
                } else if (info.getStreamType() == MediaInfo.STREAM_TYPE_BUFFERED) {
                    Bundle bundle = MediaPlayerFragment.bundleFromCastInfo(info);
                    if (bundle != null) {
                        ((SFRTvApplication) app).getBackStack().removeEntry("/live");
                        ((SFRTvApplication) app).getNavigator().navigate("/mediaplayer", bundle);
                    }
                }
            }
        }
    };

    /**
     * Receives every loader result. It writes thematics, channels and program lists into
     * liveState, then forwards them to the overlay when one exists.
     */
    private ThematicListener epgCallback = new ThematicListener() {
        @Override
        public void onThematicChannels(SFRChannelThematic thematic, List<SFRChannel> channels) {
            // Counted before any screen check, so a result that arrives without a screen still
            // uses up the count of 1.
            thematicLoadCount++;

            String previousId = liveState.thematicId;
            liveState.thematicUpdateTime = DateUtils.now();

            liveState.thematicId = thematic.getLabel();
            liveState.thematicChannels = channels;

            // A different thematic label empties the EPG cache, because the stored programs belong
            // to the previous thematic's channels. The refresh loop restarts at once: nnttRefresh
            // in portrait, nnttRefreshDelayed otherwise. Both are removed first so only one loop
            // runs. On the first load previousId is null, so nothing is cleared.
            if (previousId != null && !previousId.equalsIgnoreCase(liveState.thematicId)) {
                liveState.clearEpgCache();

                if (screen != null) {
                    if (((Overlay) screen).isPortraitMode()) {
                        handler2.removeCallbacks(nnttRefreshDelayed);
                        handler2.removeCallbacks(nnttRefresh);
                        handler2.post(nnttRefresh);
                    } else {
                        handler2.removeCallbacks(nnttRefresh);
                        handler2.removeCallbacks(nnttRefreshDelayed);
                        handler2.post(nnttRefreshDelayed);
                    }
                }
            }

            if (screen != null) {
                ((Overlay) screen).onThematicChannelsLoaded(thematic, channels);
                // Only the first result acts. Without a matching case, later results fall through
                // the switch and leave the refresh timing alone.
                switch (thematicLoadCount) {
                    case 1:
                        // First thematic load: start playback of the current channel
                        if (initialLoad) {
                            SFRChannel current = liveState.getCurrentChannel();

                            if (current != null) {
                                ((Overlay) screen).showControlsForChannel();

                                // A player already in PLAY that is the cast loader follows the
                                // channel of the cast session when it has one. Every other case
                                // starts a fresh local load of the current channel.
                                switch (playerSource.onHide()) {
                                    case PLAY:
                                        if (playerSource instanceof ChannelStreamLoader) {
                                            SFRChannel castChannel = sessionHelper.getChannel();
                                            if (castChannel != null) {
                                                playChannel(castChannel);
                                            } else {
                                                channelTask = startPlayback(current);
                                            }
                                        } else {
                                            channelTask = startPlayback(current);
                                        }
                                        break;
                                    default:
                                        channelTask = startPlayback(current);
                                        break;
                                }
                            }
                        } else {
                            // No local restart when initialLoad is false; at most the cast
                            // session's channel is followed. initialLoad is then set back to true.
                            if (playerSource instanceof ChannelStreamLoader) {
                                SFRChannel castChannel = sessionHelper.getChannel();
                                if (castChannel != null) {
                                    playChannel(castChannel);
                                }
                            }
                            initialLoad = true;
                        }
                        // Moves the NNTT2 refresh from the 60 s delay set in createScreen to 2 s
                        // after the first channel list arrives.
                        handler2.removeCallbacks(nnttRefresh);
                        handler2.postDelayed(nnttRefresh, 2000L);
                }
            }
        }

        @Override
        public void onThematicChannelsFailed(SFRChannelThematic thematic) {
            // A failed thematic load only tells the overlay the thematic changed; liveState keeps
            // its previous channels.
            if (screen != null) {
                ((Overlay) screen).onThematicChanged(thematic);
            }
        }

        @Override
        public void onThematicPrograms(EpgService.ProgramTimeSlot slot, List<EpgChannelPrograms> programs) {
            // NOW and NNTT2 get their own timestamps. getProgramForChannel reads whichever list
            // was stored more recently. Other slots only reach the overlay.
            switch (slot) {
                case NOW:
                    liveState.nowUpdateTime = DateUtils.now();
                    liveState.nowPrograms = programs;
                    break;
                case NNTT2:
                    liveState.nnttUpdateTime = DateUtils.now();
                    liveState.nnttPrograms = programs;
                    break;
                default:
                    break;
            }

            if (screen != null) {
                // Restarts the progress loop right away so the bar uses the new program data.
                handler2.removeCallbacks(epgProgressRunnable);
                handler2.post(epgProgressRunnable);

                ((Overlay) screen).onEpgLoaded(slot, programs);

                // The first EPG result after a load or thematic selection clears the current
                // channel's EPG. Tablets also show its current program from the freshly stored
                // lists.
                if (firstEpgLoad) {
                    firstEpgLoad = false;
                    if (SystemBarPadding.isTablet(activity)) {
                        SFRChannel current = liveState.getCurrentChannel();
                        if (current != null) {
                            ((Overlay) screen).clearEpg(current.getId());
                            SFREpgProgram currentProgram = liveState.getProgramForChannel(current.getId());
                            ((Overlay) screen).onProgramChanged(current, currentProgram);
                        }
                    } else {
                        SFRChannel current = liveState.getCurrentChannel();
                        if (current != null) {
                            ((Overlay) screen).clearEpg(current.getId());
                        }
                    }
                } else {
                    // After an error return, the EPG message is shown once: for the current
                    // channel on tablets, for the stored channel id on phones.
                    if (pendingErrorChannel) {
                        if (SystemBarPadding.isTablet(activity)) {
                            SFRChannel current = liveState.getCurrentChannel();
                            if (current != null) {
                                SFREpgProgram currentProgram = liveState.getProgramForChannel(current.getId());

                                ((Overlay) screen).onProgramChanged(current, currentProgram);
                                ((Overlay) screen).showEpgMessage(current.getId());
                            }
                        } else {
                            ((Overlay) screen).showEpgMessage(liveState.channelId);
                        }
                        pendingErrorChannel = false;
                    }
                }
                // Restart visibility depends on the current program, so it is recomputed after
                // every EPG result.
                updateProgramInfo();
            }
        }

        @Override
        public void onChannelsFiltered(EpgService.ProgramTimeSlot slot, List<SFRChannel> channels) {
            if (screen != null) {
                ((Overlay) screen).onChannelsUpdated(slot, channels);
            }
        }

        @Override
        public void onThematicsLoaded(List<SFRChannelThematic> thematics) {
            // Stores the thematic list, then loads the selected thematic's channels, which comes
            // back through onThematicChannels. Without a screen only the list is stored.
            liveState.thematicsUpdateTime = DateUtils.now();
            liveState.thematics = thematics;

            SFRChannelThematic selected = liveState.getSelectedThematic();
            if (screen != null) {
                ((Overlay) screen).onThematicListUpdated(selected, thematics);
                channelRepository.loadThematic(selected, epgCallback);
            }
        }
        @Override
        public void onDone() {
        }

    };

    /**
     * Set on the overlay only on tablets. closeDetail returns false whatever the state.
     */
    private TvGenericChannelSelectorView.ScreenModeBehavior channelSelectorCallback = new TvGenericChannelSelectorView.ScreenModeBehavior() {

        @Override
        public void showDetail(final EpgProgramActions epgItem) {
            if (screen != null) {
                ((Overlay)screen).setDetailAdapter(epgItem);
                // Routes through channelSelectorListener so showing a detail is tracked and can
                // switch phones into PIP like the selector's own detail.
                channelSelectorListener.onDetailVisibilityChanged(true);
            }
        }

        @Override
        public boolean closeDetail() {
            return false;
        }

        @Override
        public void showMessage(CharSequence message, int duration) {
            if (screen != null) {
                ((Overlay)screen).showSnackbar(message, duration);
            }
        }
    };

    /**
     * Receives the overlay's channel selector events and turns them into playback, thematic loads
     * and tracking.
     */
    private TvGenericChannelSelectorView.TvGenericChannelSelectorListener channelSelectorListener = new TvGenericChannelSelectorView.TvGenericChannelSelectorListener() {
        @Override
        public void onChannelSelected(SFRChannel item) {
            if (item != null) {
                // In cast mode the player source is cast to the imported ChannelStreamLoader and
                // asked to load the channel asynchronously with false. Otherwise the normal
                // playChannel path runs.
                if (isCastMode()) {
                    ((ChannelStreamLoader) playerSource).loadStreamAsync(item, false);
                } else {
                    playChannel(item);
                }
            }
        }

        @Override
        public void onThematicSelected(SFRChannelThematic item) {
            // The selection is stored before loading, and firstEpgLoad is set so the next EPG
            // result clears stale program data.
            liveState.setSelectedThematicId(item.getLabel());
            if (screen != null) {
                ((Overlay) screen).onThematicChanged(item);
            }
            firstEpgLoad = true;
            channelRepository.loadThematic(item, epgCallback);
        }

        @Override
        public void onChannelFavoriteToggled(SFRChannel channel) {
            if (channel != null) {
                // Toggling a favorite loads the channel's EPG stream through selectChannel without
                // changing the live channel.
                selectChannel(channel);
            }
        }

        @Override
        public void onDetailVisibilityChanged(boolean detailShown) {
            ((SFRTvApplication)app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder()
                    .setType(Report.ReportType.VIEW)
                    .setKey(Report.ReportKey.VIEW_TV_EPG)
                    .setMessage(Report.ReportValue.PORTRAIT.getLabel(app))
                    .build());
            // The VIEW_TV_EPG event is sent with the PORTRAIT label on every call, whichever way
            // the flag points. PIP mode starts only when a detail opens on a phone outside cast
            // mode.
            if (screen != null && detailShown && !SystemBarPadding.isTablet(activity) && !isCastMode()) {
                ((Overlay) screen).setPipMode(true);
            }
        }
    };

    @Override
    public String[] requiredPermissions() {
        // The only requirement reported for this screen is the /live route.
        return new String[]{"/live"};
    }

    @Override
    public void onTitleChanged(String title) {
        // Tears the screen down. Dropping screen makes every callback's null check skip UI work.
        // The task is cancelled without interruption, the player is released unless the PIP
        // service is running, handlers are cleared, cast events are unregistered and a fresh
        // LiveState forgets the channel and EPG.
        super.onTitleChanged(title);

        if (screen != null) {
            ((Overlay) screen).release();
            screen = null;
        }

        if (channelTask != null && !channelTask.isCancelled()) {
            channelTask.cancel(false);
        }

        // While the PIP service runs, the player stays alive so the floating window keeps playing.
        if (!PIPService.isRunning() && playerSource != null) {
            playerSource.release();
        }

        // Clear handlers
        clearCallbacks();

        VideoCastManager.getInstance().removeVideoCastConsumer(castConsumer);

        liveState = new LiveState();
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    /**
     * Posted by matchesState after the controls hide delay and by onControlsHidden while controls
     * are visible.
     */
    Runnable screenRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (screen != null) {
                ((Overlay)screen).reapplyFullscreen();
            }
        }
    };

    /**
     * Same body as nnttRefresh, each rescheduling itself every 60 s. Two objects let callers stop
     * one loop and start the other: the mini guide's pause and stop and the thematic change swap
     * them. Before the first thematic, thematicChannels is still null.
     */
    private Runnable nnttRefreshDelayed = new Runnable() {
        @Override
        public void run() {
            channelRepository.loadChannelThematics(null, EpgService.ProgramTimeSlot.NNTT2, liveState.thematicChannels, epgCallback);
            handler2.postDelayed(nnttRefreshDelayed, 60000L);
        }
    };

    private Runnable nnttRefresh = new Runnable() {
        @Override
        public void run() {
            channelRepository.loadChannelThematics(null, EpgService.ProgramTimeSlot.NNTT2, liveState.thematicChannels, epgCallback);
            handler2.postDelayed(nnttRefresh, 60000L);
        }
    };

    /**
     * Removes every runnable this class posts on handler2. Each loop re-posts itself, so it stops
     * only when removed here or when its own guard fails.
     */
    private void clearCallbacks() {
        handler2.removeCallbacks(screenRefreshRunnable);
        handler2.removeCallbacks(nnttRefresh);
        handler2.removeCallbacks(nnttRefreshDelayed);
        handler2.removeCallbacks(epgProgressRunnable);
        handler2.removeCallbacks(hideOrientationRunnable);

        handler2.removeCallbacks(exoLogRunnable);
    }

    /**
     * Example: a program from 20:00 to 21:00 at 20:15 gives progress 900000 and max 3600000 ms.
     * The loop re-posts every 10 s and stops when there is no screen or no current program.
     * playChannel, the EPG callbacks and scheduleRefresh restart it.
     */
    private Runnable epgProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (screen != null) {
                SFREpgProgram current = liveState.getCurrentProgram();
                if (current != null) {
                    int progress = (int) (DateUtils.now() - current.getStartDateMs());
                    int max = (int) (current.getEndDateMs() - current.getStartDateMs());
                    ((Overlay)screen).updateProgress(progress, max);
                    updateProgramInfo();

                    handler2.postDelayed(epgProgressRunnable, 10000L);
                }
            }
        }
    };

    /**
     * Records the current quality label as the EXO bitrate every second for as long as it stays
     * posted.
     */
    private Runnable exoLogRunnable = new Runnable() {
        @Override
        public void run() {
            PlaybackAnalytics.recordBitrate(PlaybackAnalytics.PlayerType.EXO, playerSource.getCurrentQuality().getLabel());
            handler2.postDelayed(exoLogRunnable, 1000L);
        }
    };

    /**
     * Used by onBackPressed: NNTT2 data refreshes after 2 s and the progress loop after 10 s, both
     * removed first so each stays single.
     */
    private void scheduleRefresh() {
        handler2.removeCallbacks(nnttRefresh);
        handler2.postDelayed(nnttRefresh, 2000L);

        handler2.removeCallbacks(epgProgressRunnable);
        handler2.postDelayed(epgProgressRunnable, 10000L);
    }

    /**
     * Example: applyOrientation at time 10000 and a configuration change at 10600 give 11000 >
     * 10600, so the requested mode is reused. At 11200 the mode is null and the overlay decides
     * from isLandscape alone.
     */
    @Override
    public void onConfigChanged(Configuration configuration, boolean isLandscape) {
        super.onConfigChanged(configuration, isLandscape);
        if (screen != null) {
            // Reuse the requested screen mode only if the orientation was requested less than a second ago
            Overlay.ScreenModeController.ScreenMode mode  = null;
            if (lastOrientationMode != null && orientationRequestTime + 1000L > DateUtils.now()) {
                mode = lastOrientationMode;
            }
            ((Overlay) screen).setScreenMode(1.7777778f, isLandscape, mode);

            // Only a screen that opened in landscape reloads thematics, and only on the first
            // landscape change.
            switch (initMode) {
                case LIVE_INIT_IN_LANDSCAPE:
                    if (isLandscape) {
                        // Workaround: reload thematics to fix incompletely initialized view
                        channelRepository.loadThematics(epgCallback);
                        initMode = InitMode.WORKAROUND_DONE;
                    }
                    break;
                default:
                    break;
            }

            updateProgramInfo();
        }

    }

    @Override
    public void onShow() {
        // Stops playback work: the overlay resumes, the load task is cancelled, the player is
        // released unless the PIP service runs, and the handlers and cast events are dropped.
        paused = true;

        if (screen != null) {
            ((Overlay)screen).onResume();
        }

        if (channelTask != null && !channelTask.isCancelled()) {
            channelTask.cancel(false);
        }

        if (!PIPService.isRunning() && playerSource != null) {
            playerSource.release();
        }

        clearCallbacks();
        VideoCastManager.getInstance().removeVideoCastConsumer(castConsumer);
        clearCallbacks();
    }

    @Override
    public void onBackPressed() {
        // Restores playback: sensor orientation, player reattached, refreshes scheduled and the
        // overlay paused. The player source is then rebuilt from savedArguments and the current
        // channel replayed, so the later updatePlayerSource may attach a different source.
        paused = false;

        if (screen != null) {
            handleOrientation("/live");

            playerSource.attach(((Overlay) screen).getVideoContainer(), playerCallback);
            scheduleRefresh();
            ((Overlay) screen).onPause();
            updatePlayerSource(savedArguments);
            refreshCurrentChannel();
        }
    }

    ////// ValueMatcher

    @Override
    public boolean accepts3(String path) {
        ((MainView) activity).setTitle(path);
        // Sets the activity title to the path and always returns false.
        return false;
    }

    @Override
    public boolean handleOrientation(String path) {
        boolean result = false;

        // Only a MainView on a phone has orientation handed back to the sensor; the result reports
        // whether that happened.
        if (activity instanceof MainView && !SystemBarPadding.isTablet(activity)) {
            applyOrientation(MainView.Orientation.SENSOR, null);
            result = true;
        }
        return result;
    }

    @Override
    public boolean accepts(String path) {
        return false;
    }

    @Override
    public boolean matchesCode(int code) {
        // Bit 2: navigation hidden
        controlsVisible = (code & 2) == 0;

        // Example: code 6 gives 6 & 2 = 2, so controls hide at once. Code 4 gives 0, so controls
        // show with the system UI. controlsVisible also gates onControlsHidden.
        if (controlsVisible) {
            if (screen != null) {
                ((Overlay)screen).setControlsState(MediaPlayerControllerView.ControlsVisibility.SHOW_WITH_SYSTEM_UI);
            }
        } else {
            if (screen != null) {
                ((Overlay)screen).setControlsState(MediaPlayerControllerView.ControlsVisibility.HIDE_WITHOUT_DELAY);
            }
        }

        // Always reports the code as matched, whatever the bit held.
        return true;
    }

    @Override
    public boolean matchesState(boolean fullScreen) {
        // fullScreen is not read. Full screen is reapplied after the controls hide delay, and true
        // is always returned.
        handler2.postDelayed(screenRefreshRunnable, MediaPlayerFragment.CONTROLS_HIDE_DELAY_MS);
        return true;
    }

    /**
     * Does nothing unless the restart feature is on. Then sPlaybackLocked shows the option, cast
     * mode hides it, and otherwise it follows whether the channel service judges the current
     * program watchable.
     */
    private void updateProgramInfo() {
        if (((SFRTvApplication)app).getServiceProvider().getFeatureConfig().isRestartEnabled()) {
            if (sPlaybackLocked) {
                if (screen != null) {
                    ((Overlay)screen).setRestartVisible(true);
                }
            } else if (isCastMode()) {
                if (screen != null) {
                    ((Overlay)screen).setRestartVisible(false);
                }
            } else {
                SFRChannel current = liveState.getCurrentChannel();
                if (screen != null && current != null) {
                    boolean restartable = SFREpgProgram.ProgramProgress.isWatchable(((SFRTvApplication)app).getServiceProvider().getChannelService(), current, liveState.getCurrentProgram());
                    ((Overlay)screen).setRestartVisible(restartable);
                }
            }
        }
    }

    /**
     * errorShown is cleared before replaying, so the next play request resumes the player instead
     * of reloading again.
     */
    private void reloadChannel() {
        errorShown = false;
        playChannel(liveState.getCurrentChannel());
    }

    /**
     * Forwards the overlay's PIP toggle: true enters picture-in-picture, false returns to the MAIN
     * mode.
     */
    private Overlay.PipModeListener pipModeListener = new Overlay.PipModeListener() {
        @Override
        public void onPipModeChanged(boolean pipModeEnabled) {
            handlePipRequest(pipModeEnabled);
        }
    };

    /**
     * Receives player events for whichever source is attached, since both setListener and attach
     * register it.
     */
    private com.welvelia.android.tv.root.view.ChannelStreamLoader.StreamCallback playerCallback = new com.welvelia.android.tv.root.view.ChannelStreamLoader.StreamCallback() {
        @Override
        public void onVideoSizeChanged(int width, int height) {

        }

        @Override
        public void onStart() {
            if (screen != null) {
                ((Overlay) screen).setLoadingVisible(true);
            }
        }

        @Override
        public void onFinished() {
            if (screen != null) {
                ((Overlay) screen).setLoadingVisible(false);
            }
        }

        @Override
        public void onError(SFRStream stream, final Exception error) {
            // Every error releases the player first, before deciding between a silent replay and
            // showing the error.
            playerSource.release();

            // Silent recovery after resuming from pause
            if (resumingFromPlayer) {

                // Only behind-live-window and internal-server-500 service errors are replayed
                // after a pause. playChannel clears resumingFromPlayer, so a second such error in
                // a row is shown.
                if (error instanceof ServiceException &&
                        (((ServiceException) error).getErrorType() == ServiceException.behindLiveWindowException
                                || ((ServiceException) error).getErrorType() == ServiceException.internalServerError500)) {

                    playChannel(liveState.getCurrentChannel());
                    return;
                }
            }

            // Regular error handling
            if (screen != null) {
                // runOnUiThread makes the overlay handle the error on the UI thread whatever
                // thread delivers it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(error);
                    }
                });
            }
        }

        @Override
        public void onStreamChanged(final SFRStream stream) {
            ((SFRTvApplication)app).getServiceProvider().getPassportService().removeChannel(liveState.getCurrentChannel());
            // Each new stream removes the current channel from the passport and adds the selected
            // thematic, or the all thematic when search is selected.
            if (liveState.getSelectedThematicId().equalsIgnoreCase(SFRChannelThematic.search.getLabel())) {
                ((SFRTvApplication)app).getServiceProvider().getPassportService().addThematic(SFRChannelThematic.all);
            } else {
                ((SFRTvApplication)app).getServiceProvider().getPassportService().addThematic(liveState.getSelectedThematic());
            }


            currentStream = stream;

            // A stream that arrives after the screen is gone is released at once, so nothing plays
            // without a view. Otherwise the zoom goes back to 1.0.
            if (screen != null) {
                ((Overlay)screen).refreshChannelLists();
                ((Overlay)screen).setVideoScale(1.0);
            } else {
                // Release while offscreen
                playerSource.release();
            }
        }

        @Override
        public void onSubtitle(TimedTextCue cue) {
            if (screen != null) {
                ((Overlay)screen).setSubtitle(cue);
            }
        }

        @Override
        public void onStep(PlayerListener.ListenerStep step) {

        }

        @Override
        public void onStreamError(SFRChannel channel, Exception e) {
            // Cleared so the controls stop reporting a stream that failed.
            currentStream = null;
            if (screen != null) {
                showError(e);
            }
        }

        @Override
        public void onStreamLoaded(SFRChannel channel, SFREpgProgram current, SFRStream stream) {
            // Hands the stream to /mediaplayer with BZS.SA set, the program title, its genre as
            // subtitle, the channel logo URI and the duration in seconds. current and the channel
            // logo are expected to be non-null here.
            Bundle params = new Bundle();
            params.putBoolean("BZS.SA", true);
            params.putString("title", current.getTitle());
            params.putString("subtitle", current.getGenre());
            params.putString("image", channel.getLogo().getUri());
            params.putInt("duration", current.getDurationInSeconds());
            params.putParcelable("sfr-stream", stream);
            getRouter().navigate("/mediaplayer", params);
        }

        @Override
        public void onEpgError(SFRChannel channel, Exception e) {
            if (screen != null) {
                showError(e);
            }
        }
    };

    /**
     * Both are built from the app reference while fields initialize. channelRepository serves
     * every thematic, channel and EPG load in this class.
     */
    private com.welvelia.android.tv.root.data.source.EpgService channelRepository = new ChannelDataLoader((ConfigProvider) app);
    protected CastService sessionHelper = ((SFRTvApplication) app).getServiceProvider().getCastService();

    /**
     * Written by matchesCode from the system UI flags. onControlsHidden reapplies full screen only
     * while it is true.
     */
    private boolean controlsVisible = true;

    /**
     * Overlay events for PIP, landscape, restart, channel stepping and relaunch. Most of them end
     * in playChannel or a player release.
     */
    private Overlay.ScreenListener pipCallback = new Overlay.ScreenListener() {

        @Override
        public void onPipBoundsChanged(int x, int y, int width, int height) {
            try {
                // Starts the PIP service at the given bounds for the /live route with an empty
                // bundle. Only NOT_SUPPORTED and NO_PERMISSION_FOR_PIP produce a snackbar; other
                // failures are ignored.
                PIPService.PipLauncher.start(activity, x, y, width, height, "/live", new Bundle());
            } catch (PIPService.PipLauncher.PipException e) {
                if (screen != null) {
                        switch (e.getErrorType()) {
                            case NOT_SUPPORTED:
                                ((Overlay) screen).showSnackbar(activity.getString(R.string.pip_not_supported_error), 0);
                                break;
                            case NO_PERMISSION_FOR_PIP:
                                ((Overlay) screen).showSnackbar(activity.getString(R.string.pip_disabled_error), 0);
                                break;
                            default:
                                break;
                        }
                }
            }
        }

        @Override
        public void onPipDetached() {
            playerSource.release();
        }

        @Override
        public void onLandscapeEntered() {
            // When the current channel is already playing locally, playChannel only shows the
            // controls, so entering landscape does not restart the stream.
            SFRChannel channel = liveState.getCurrentChannel();
            if (channel != null && screen != null) {
                playChannel(channel);
            }
        }

        @Override
        public void onRestartClicked(boolean restartable) {
            // Loads the current channel's EPG stream; the restartable flag is not read.
            playerSource.loadEpgStream(liveState.getCurrentChannel());
        }

        @Override
        public void onPreviousProgram() {
            // findAvailable searches the current thematic's channels from the current id, false
            // going back and true forward. A null result makes playChannel do nothing.
            SFRChannel nextChannel = SFRChannel.ChannelUtils.findAvailable(((SFRTvApplication) app).getServiceProvider().getChannelService(), liveState.thematicChannels, liveState.channelId, false);
            playChannel(nextChannel);
        }

        @Override
        public void onNextProgram() {
            SFRChannel nextChannel = SFRChannel.ChannelUtils.findAvailable(((SFRTvApplication) app).getServiceProvider().getChannelService(), liveState.thematicChannels, liveState.channelId, true);
            playChannel(nextChannel);
        }

        @Override
        public void onChannelPicked(SFRChannel channel) {
            playChannel(channel);
        }

        @Override
        public void onMainRestored() {
            // Re-attach video player to view
            if (screen != null && playerSource != null) {
                playerSource.attach(((Overlay) screen).getVideoContainer(), playerCallback);
            }
        }

        @Override
        public void onRelaunchClicked() {
            // Relaunch acts only while an error is shown; otherwise the click is ignored.
            if (errorShown) {
                reloadChannel();
            }
        }
    };

    /**
     * Mini guide callbacks. They share liveState and swap the two NNTT2 refresh loops as the guide
     * pauses and stops.
     */
    private CastPlayerListener selectorCallback = new CastPlayerListener() {
        LruCache<Integer, SFRChannel> channelCache = new LruCache<>(50);

        @Override
        public LiveState getControlState() {
            return liveState;
        }

        @Override
        public void onChannelChanged(SFRChannel channel) {
            if (screen != null) {
                ((Overlay) screen).hideLandscapeControls();
            }

            // Unplayable channels are not switched to. A short snackbar appears instead, using the
            // overlay view without a screen check.
            if (((SFRTvApplication) app).getServiceProvider().getChannelService().isChannelPlayable(channel)) {
                playChannel(channel);
            } else {
                Snackbar snackbar = Snackbar.make(((Overlay) screen).getView(), activity.getString(R.string.wsae_error_810), Snackbar.LENGTH_SHORT);
                SystemBarPadding.applySnackbarInset(snackbar);
                snackbar.show();
            }
        }

        @Override
        public void onPlay() {
            if (screen != null) {
                ((Overlay) screen).hideLandscapeControls();
            }
        }

        @Override
        public void onPause() {
            // Starts the delayed loop at once after stopping nnttRefresh. The delayed loop is not
            // removed first.
            handler2.removeCallbacks(nnttRefresh);
            handler2.post(nnttRefreshDelayed);
        }

        @Override
        public void onStop() {
            // Swaps back: the delayed loop stops and nnttRefresh runs again after 60 s.
            handler2.removeCallbacks(nnttRefreshDelayed);
            handler2.postDelayed(nnttRefresh, 60000L);
            if (screen != null) {
                ((Overlay)screen).refreshChannelLists();
            }
        }
    };

    /**
     * Replaced by a new instance in onTitleChanged. The overlay reads it through
     * setChannelProvider and getControlState, so it must outlive single callbacks.
     */
    private LiveState liveState = new LiveState();

    /**
     * Inner class so getCurrentChannel can reach the fragment's app. Its public fields are written
     * directly by the callbacks above.
     */
    public class LiveState {
        /**
         * Holds a thematic label. getSelectedThematic builds a new thematic that carries only this
         * label on each call.
         */
        private String selectedThematicId;

        // Epg Data for each thematic
        public long thematicUpdateTime;
        /**
         * Label of the last loaded thematic. onThematicChannels compares it to the next one to
         * decide whether to clear the EPG cache.
         */
        public String thematicId;
        public List<SFRChannel> thematicChannels;

        /**
         * Each program list carries its store time so getProgramForChannel can choose the newer
         * one.
         */
        public long nowUpdateTime;
        public List<EpgChannelPrograms> nowPrograms;

        public long nnttUpdateTime;
        public List<EpgChannelPrograms> nnttPrograms;

        // Single channel support
        public String channelId;

        // Epg Data for all thematics
        public long thematicsUpdateTime;
        public List<SFRChannelThematic> thematics;

        public String getSelectedThematicId() {
            return selectedThematicId;
        }

        public SFRChannelThematic getSelectedThematic() {
            return SFRChannelThematic.newBuilder().setLabel(selectedThematicId).build();
        }

        public void setSelectedThematicId(String newId) {
            selectedThematicId = newId;
        }

        /**
         * A ServiceException from the lookup yields null, which every caller treats as no current
         * channel.
         */
        public SFRChannel getCurrentChannel() {
            SFRChannel res = null;
            try {
                res = ((SFRTvApplication)app).getServiceProvider().getChannelService().findChannel(SFRChannel.ChannelKey.CHANNEL_ID, channelId);
            } catch (ServiceException e) {
                // No channel for this id
            }
            return res;
        }

        public SFREpgProgram getCurrentProgram() {
            return getProgramForChannel(channelId);
        }

        public SFREpgProgram getProgramForChannel(String channelId) {
            // NOW programs win only when stored strictly after NNTT2. Example: now time 2000 and
            // nntt time 1000 read the NOW list. Equal times, such as both 0 after clearEpgCache,
            // fall to the NNTT2 list.
            if (nowPrograms != null && nowUpdateTime > nnttUpdateTime) {
                for (EpgChannelPrograms item : nowPrograms) {
                    if (item.getChannel().getId().equalsIgnoreCase(channelId)) {
                        // Channel ids match ignoring case. The first program of the matching
                        // channel is returned, and an empty list gives null.
                        return (item.getPrograms().size() > 0) ? item.getPrograms().get(0) : null;
                    }
                }
            } else if (nnttPrograms != null) {
                for (EpgChannelPrograms item : nnttPrograms) {
                    if (item.getChannel().getId().equalsIgnoreCase(channelId)) {
                        return (item.getPrograms().size() > 0) ? item.getPrograms().get(0) : null;
                    }
                }
            }
            return null;
        }

        public void clearEpgCache() {
            // Zeroing both times makes the next stored list win the time comparison without a
            // stale opposite list.
            nowUpdateTime = 0L;
            nowPrograms = null;

            nnttUpdateTime = 0L;
            nnttPrograms = null;
        }
    };

    /**
     * Whether the first thematic result starts local playback. createScreen and updatePlayerSource
     * set it, and the first thematic callback sets it back to true.
     */
    private boolean initialLoad = true;

    /**
     * A null channel gives a null bundle. createScreen reads channelId and, when it equals the
     * channel already held, skips restarting playback.
     */
    public static Bundle createChannelArguments(SFRChannel channel) {
        Bundle bundle = null;

        if (channel != null) {
            bundle = new Bundle();
            bundle.putString("channelId", channel.getId());
        }

        return bundle;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        // Back is always consumed while a screen exists, in this order: dismiss the landscape
        // overlay, do nothing while the screen mode is dependant, hide the landscape controls, or
        // navigate to the INNER panel and rebind the activity. Other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && screen != null) {
            if (((Overlay) screen).dismissLandscapeOverlay()) {
                handled = true;
            } else if (((Overlay) screen).isScreenModeDependant()) {
                handled = true;
            } else if (((Overlay) screen).isLandscapeControlsShown()) {
                ((Overlay) screen).hideLandscapeControls();
                handled = true;
            } else {
                ((MainView) activity).getThemeHelper().navigateTo(KeyHandlingScreen.PanelPosition.INNER);
                ((SFRTvApplication) app).bindActivity(activity, (Bundle) null);
                handled = true;
            }
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    private MediaPlayerControllerView.MediaAdapter controllerCallback = new MediaPlayerControllerView.MediaAdapter() {
        @Override
        public SFRStream getStream() {
            return currentStream;
        }

        /**
         * On LIVE : duration of the current program.
         */
        @Override
        public int getDurationMs() {
            SFREpgProgram current = liveState.getCurrentProgram();
            // Example: a 30-minute program gives 1800000 ms. With no current program, 100 is
            // returned.
            return (current != null) ? (int)(current.getEndDateMs() - current.getStartDateMs()) : 100;
        }

        /**
         * On LIVE : time range ends at "now"
         */
        @Override
        public AdTiming getTimeRange() {
            SFREpgProgram current = liveState.getCurrentProgram();
            // The range runs from 0 to the time elapsed since the program start. Without a
            // program, a 0 to 50 ms range is returned.
            return (current != null) ? new AdTiming(0L, DateUtils.now() - current.getStartDateMs(), TimeUnit.MILLISECONDS, AdTiming.AdType.NON_LINEAR)
                    : new AdTiming(0L, 50L, TimeUnit.MILLISECONDS, AdTiming.AdType.NON_LINEAR);
        }

        @Override
        public void seekTo(long progress) {
        }

        @Override
        public int getStartOffset() {
            // Returns the overlay's video width and assumes screen is set.
            return ((Overlay) screen).getVideoWidth();
        }

        @Override
        public SFRCommonType.VIDEO_PIXEL_QUALITY getQuality() {
            return playerSource.getCurrentQuality();
        }

        /**
         * Occurs when controls are hidden
         */
        @Override
        public void onControlsHidden() {
            if (controlsVisible) {
                handler2.post(screenRefreshRunnable);
            }
        }

        @Override
        public boolean isPlaybackActive() {
            return false;
        }

        @Override
        public void showEndWarning() {

        }

        @Override
        public void onPlaybackEnd() {

        }

        @Override
        public ModeStore getVolumeControl() {
            // When cast is connected, the device helper controls the volume; otherwise the
            // settings helper does.
            if (((SFRTvApplication)app).getServiceProvider().getCastService().isConnected()) {
                return ((SFRTvApplication)app).getDeviceHelper();
            } else {
                return ((SFRTvApplication)app).getSettingsHelper();
            }
        }

        @Override
        public void pause() {
            // After this call, resumingFromPlayer lets the first recoverable stream error after
            // resuming be retried silently.
            playerSource.requiredPermissions();
            resumingFromPlayer = true;
        }

        @Override
        public PlayerState getPlayState() {
            // The controls read the play state from the player source's onHide result, the same
            // value playChannel compares to PLAY.
            return playerSource.onHide();
        }

        @Override
        public void onBack() {
            if (screen != null) {
                // Forces landscape and the LANDSCAPE mode. applyOrientation schedules the sensor
                // handover 5 s later.
                applyOrientation(MainView.Orientation.LANDSCAPE, Overlay.ScreenModeController.ScreenMode.LANDSCAPE);
                ((Overlay) screen).applyScreenMode(false, Overlay.ScreenModeController.ScreenMode.LANDSCAPE);
            }
        }

        @Override
        public void onStart() {
            if (screen != null) {
                // Phones are forced to portrait, and all devices return to the MAIN mode, as for
                // the ORIENTATION action.
                if (!SystemBarPadding.isTablet(activity)) {
                    applyOrientation(MainView.Orientation.PORTRAIT, Overlay.ScreenModeController.ScreenMode.MAIN);
                }
                ((Overlay)screen).applyScreenMode(true, Overlay.ScreenModeController.ScreenMode.MAIN);
            }

        }

        @Override
        public List<SFRCommonType.VIDEO_PIXEL_QUALITY> getAvailableQualities() {
            return playerSource.getAvailableQualities();
        }

        @Override
        public SFRCommonType.VIDEO_PIXEL_QUALITY getDefaultQuality() {
            return playerSource.getSelectedQuality();
        }

        @Override
        public AdMetadata getTrackList() {
            return playerSource.getSubtitleTrack();
        }

        @Override
        public void onMediaAction(MediaPlayerControllerView.MediaAdapter.MediaAction action) {
            // PIP enters picture-in-picture, CLOSE leaves like the last back-key branch, and
            // ORIENTATION returns to portrait MAIN. Other actions are ignored.
            switch (action) {
                case PIP:
                    handlePipRequest(true);
                    break;
                case CLOSE:
                    ((MainView)activity).getThemeHelper().navigateTo(KeyHandlingScreen.PanelPosition.INNER);
                    ((SFRTvApplication)app).bindActivity(activity, (Bundle) null);
                    break;
                case ORIENTATION:

                    if (screen != null) {
                        if (!SystemBarPadding.isTablet(activity)) {
                            applyOrientation(MainView.Orientation.PORTRAIT, Overlay.ScreenModeController.ScreenMode.MAIN);
                        }
                        ((Overlay)screen).applyScreenMode(true, Overlay.ScreenModeController.ScreenMode.MAIN);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void setPlaying(boolean needsUpdate) {
            // Example: errorShown true, or needsUpdate true, gives reloadChannel. Only with
            // neither does the existing player resume.
            if (!errorShown && !needsUpdate) {
                playerSource.play();
            } else {
                reloadChannel();
            }
        }

        @Override
        public void setZoom(double factor) {
            if (screen != null) {
                ((Overlay)screen).setVideoScale(factor);
            }
        }

        @Override
        public void setQuality(SFRCommonType.VIDEO_PIXEL_QUALITY quality) {
            playerSource.setQuality(quality);
        }
    };

}
