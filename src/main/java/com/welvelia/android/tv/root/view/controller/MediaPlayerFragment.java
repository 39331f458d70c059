/*
 * Builds the playback screen for one media item from navigation arguments. It picks a player
 * implementation from the cast target, the content type and the configured player type, attaches
 * it to the MediaPlayerScreen video view, then chooses or builds the stream and starts playback.
 * Player events come back through playerListener and update the screen, while the screen reads
 * metadata and drives the player through screenListener. castConsumer reacts to Google Cast
 * connection and remote metadata changes by navigating to /mediaplayer or /live again, and
 * background AsyncTasks fetch rights for OTG Exo VOD, look up OTG content and load replay items
 * for casting. initScreen sets arguments, player and currentStream, which the other callbacks
 * read, and onTitleChanged releases the screen, the player and the cast registration.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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
import com.welvelia.android.tv.surcouf.SurcoufParams;
import com.welvelia.android.tv.exoplayer.otg.ExoPlayerOtgContent;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.ad.AdMetadata;
import com.welvelia.android.tv.model.ad.AdTiming;
import com.welvelia.android.tv.model.replay.SFRReplayItem;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.background.pip.PIPService;
import com.welvelia.android.tv.root.background.pip.PipBounds;
import com.welvelia.android.tv.root.data.source.ReplaySource;
import com.welvelia.android.tv.root.data.source.ViewFactory;
import com.welvelia.android.tv.root.data.account.ReplayRepository;
import com.welvelia.android.tv.root.data.account.StreamPlayerController;
import com.welvelia.android.tv.root.data.account.VodRepository;
import com.welvelia.android.tv.root.helpers.CastRoleFilter;
import com.welvelia.android.tv.root.helpers.ImmersiveModeHelper;
import com.welvelia.android.tv.root.helpers.ModeStore;
import com.welvelia.android.tv.root.helpers.StringUtils;
import com.welvelia.android.tv.root.helpers.TimeFormatter;
import com.welvelia.android.tv.root.view.NativePlayer;
import com.welvelia.android.tv.root.view.StreamPlayer;
import com.welvelia.android.tv.root.view.VideoPlayer;
import com.welvelia.android.tv.root.view.VideoView;
import com.welvelia.android.tv.root.view.ViewException;
import com.welvelia.android.tv.root.view.screen.MediaPlayerScreen;
import com.welvelia.android.tv.root.view.widget.MediaPlayerControllerView;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.OtgService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;
import com.welvelia.android.util.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment de lecture d'un média.
 */
public class MediaPlayerFragment extends BaseTvScreen implements ValueMatcher, ReplaySource.ReplayDetailCallback, ImmersiveModeHelper.VisibilityFilter, ImmersiveModeHelper.OrientationFilter, ImmersiveModeHelper.SystemUiFilter {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(MediaPlayerFragment.class);

    /**
     * Temps d'attente de masquage des contrôle.
     */
    public static long CONTROLS_HIDE_DELAY_MS = 5000L;

    /**
     * Navigation arguments of the current item, set by initScreen and replaced by a cast-derived
     * bundle in onRemoteMediaPlayerMetadataUpdated; screenListener reads title, subtitle and
     * duration from it, and sendToCast writes "target" and "POSITION_MS" into it before navigating
     * again.
     */
    public Bundle arguments;

    /**
     * Player chosen by initScreen; on the PIP path it is taken from the playback service and stays
     * unchanged if that throws ViewException, and the release calls in onTitleChanged, sendToCast
     * and onItem check it for null.
     */
    private VideoPlayer player;
    // stream en cours de lecture
    private SFRStream currentStream;
    /**
     * Where playback goes: DEVICE unless the "target" argument names another SourceType. The PIP
     * branch of initScreen leaves it as it was, and while it is null onApplicationConnected sends
     * nothing.
     */
    private SFRStream.SourceType streamTarget;
    /**
     * Bound to the looper of the thread that constructs the fragment; runs hideControlsRunnable
     * and the delayed restoreAppRunnable.
     */
    private Handler handler = new Handler();
    /**
     * Receives player events; each callback checks screen first, because onTitleChanged sets
     * screen to null while a player kept alive for PIP can still report.
     */
    private VideoPlayer.PlayerListener playerListener = new VideoPlayer.PlayerListener() {

        // Each new video size clears any shown error, resizes the video area to the reported width
        // and height, and refreshes the titles.
        @Override
        public void onVideoSizeChanged(final int width, final int height) {
            if (null != screen) {
                ((MediaPlayerScreen) screen).clearError();
                ((MediaPlayerScreen) screen).setAspectRatio(width, height);

                // On fait une update des titres à chaque fois qu'une vidéo commence à être affichée
                ((MediaPlayerScreen) screen).updateTitles();
            }
        }

        // onStart and onFinished switch the screen's loading indicator on and off.
        @Override
        public void onStart() {
            if (null != screen) {
                ((MediaPlayerScreen) screen).setLoading(true);
            }
        }

        @Override
        public void onFinished() {
            if (null != screen) {
                ((MediaPlayerScreen) screen).setLoading(false);
            }
        }

        // Only one error is retried: a ServiceException of type drmBadCustomdataNoEntitlement on
        // an OTG_VOD_EXO stream, which triggers a rights fetch and a new playback. Any other
        // error, including that type on another content type, goes to showError with back set,
        // which leaves the screen.
        @Override
        public void onError(SFRStream stream, Exception err) {
            if (err instanceof ServiceException) {
                ServiceException se = (ServiceException) err;
                if (se.getErrorType() == ServiceException.drmBadCustomdataNoEntitlement) {
                    // On en déduit qu'on tente une lecture d'un VOD Exo et que l'on a besoin de droits.
                    if (stream.getContentType() == SFRStream.ContentType.OTG_VOD_EXO) {
                        fetchRightsAndPlay(stream);
                        return;
                    }
                }
            }

            showError(err, true);
        }

        // A stream change resets the controller and, for an SVOD stream with order id and catalog
        // extras, marks it as favorite through saveVodStream.
        @Override
        public void onStreamChanged(SFRStream stream) {
            if (null != screen) {
                ((MediaPlayerScreen) screen).resetControls();
                saveVodStream(true, stream);
            }
        }

        @Override
        public void onSubtitle(VideoPlayer.TimedTextCue cue) {
            if (null != screen) {
                ((MediaPlayerScreen) screen).setControllerState(cue);
            }
        }

        // The subtitle update is posted with runOnUiThread, and screen is checked again inside the
        // Runnable because onTitleChanged may clear it between the post and the run.
        @Override
        public void onStep(final VideoPlayer.PlayerListener.ListenerStep step) {
            if (null != screen) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != screen) {
                            switch (step) {
                                case STEP1:
                                    ((MediaPlayerScreen) screen).setSharecastSubtitle(activity.getString(R.string.sharecast_step_1));
                                    break;
                                case STEP2:
                                    ((MediaPlayerScreen) screen).setSharecastSubtitle(activity.getString(R.string.sharecast_step_2));
                                    break;
                                // STEP3 is the last step handled: besides its subtitle it
                                // schedules the sharecast overlay to hide; any other step changes
                                // nothing.
                                case STEP3:
                                    ((MediaPlayerScreen) screen).setSharecastSubtitle(activity.getString(R.string.sharecast_step_3));
                                    ((MediaPlayerScreen) screen).scheduleSharecastHide();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
            }
        }
    };
    /**
     * Bridge the MediaPlayerScreen uses to read the item's metadata and to command the player;
     * most methods call player directly, so player must be set before the screen calls them.
     */
    protected MediaPlayerScreen.MediaContentInfo screenListener = new MediaPlayerScreen.MediaContentInfo() {

        // Navigates back; enterPipMode posts it 200 ms after a successful PIP launch for any
        // content type except LIVE_RESTART.
        Runnable restoreAppRunnable = new Runnable() {
            @Override
            public void run() {
                ((SFRTvApplication) app).getNavigator().goBack();
            }
        };

        @Override
        public String getTitle() {
            return arguments.getString("title");
        }

        @Override
        public String getSubtitle() {
            return arguments.getString("subtitle");
        }

        // Returns -1 when the arguments carry no "duration".
        public int getDurationSeconds() {
            return arguments.getInt("duration", -1);
        }

        @Override
        public SFRStream getStream() {
            return currentStream;
        }

        // Example: a player duration of 0 with "duration" 90 gives 90 000 ms; any positive player
        // duration wins; with neither, the result is -1 000 because the missing argument defaults
        // to -1.
        @Override
        public int getDurationMs() {
            // on prend la durée du player, mais s'il n'y en a pas alors on prend celle définie explicitement
            final int durationMs = getDurationSeconds() * 1000;
            final int duration = player.getDuration();
            return duration > 0 ? duration : durationMs;
        }

        // Besides returning the player's time range, each call stores the current position through
        // restorePosition, so sendToCast and onItem also save the resume point when they read
        // POSITION_MS from it.
        @Override
        public AdTiming getTimeRange() {
            AdTiming result = player.onShow();
            restorePosition(result.getPositionMs(TimeUnit.MILLISECONDS), getDurationMs());
            return result;
        }

        @Override
        public void seekTo(long time) {
            player.seek(time);
        }

        // Returns the screen's video width, or 1 once the screen has been released.
        @Override
        public int getStartOffset() {
            return null != screen ? ((MediaPlayerScreen) screen).getVideoWidth() : 1;
        }

        @Override
        public SFRCommonType.VIDEO_PIXEL_QUALITY getQuality() {
            return player.getCurrentQuality();
        }

        // controlsVisible is kept by matchesCode; when the bars are already hidden the request is
        // dropped instead of posting another immersive switch.
        @Override
        public void onControlsHidden() {
            if (controlsVisible) {
                // le player demande le masquage des contrôle > on masque les ui
                handler.post(hideControlsRunnable);
            }
        }

        @Override
        public boolean isPlaybackActive() {
            return true;
        }

        @Override
        public void onStart() {
        }

        // Leaves the player route with "BZS.SA" set to true in the back-navigation bundle.
        @Override
        public void onPlaybackEnd() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("BZS.SA", true);
            ((SFRTvApplication) app).getNavigator().goBack(bundle);
        }

        // When the cast service reports a connection the device helper is returned, so volume
        // commands go to the remote device; otherwise the local settings helper handles them.
        @Override
        public ModeStore getVolumeControl() {
            if (((SFRTvApplication) app).getServiceProvider().getCastService().isConnected()) {
                // l'utilisateur s'est explicitement connecté à la box > on pilote la box distante.
                return ((SFRTvApplication) app).getDeviceHelper();
            } else {
                return ((SFRTvApplication) app).getSettingsHelper();
            }
        }

        // CLOSE goes through the theme helper's back handling, PIP opens the picture-in-picture
        // window, and every other action is ignored.
        @Override
        public void onMediaAction(MediaPlayerControllerView.MediaAdapter.MediaAction action) {
            switch (action) {
                case CLOSE:
                    ((MainView) activity).getThemeHelper().onBackPressed();
                    break;
                case PIP:
                    enterPipMode();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void setPlaying(boolean play) {
            player.play();
        }

        @Override
        public void pause() {
            player.requiredPermissions();
        }

        @Override
        public VideoPlayer.PlayerState getPlayState() {
            return player.onHide();
        }

        // Does nothing once the screen is gone. The PIP window opens "/mediaplayer" again with a
        // bundle carrying the title, subtitle, image and current stream.
        private void enterPipMode() {
            if (screen != null) {
                // The float cast keeps the fraction: a 1920x1080 video gives about 1.78 rather
                // than the integer 1, and computePipRect sizes the window from that ratio.
                float aspectRatio = (float) ((MediaPlayerScreen) screen).getVideoWidth() / ((MediaPlayerScreen) screen).getVideoHeight();
                Rect rect = PipBounds.computePipRect(activity, aspectRatio);

                Bundle bundle = new Bundle();

                bundle.putString("title", arguments.getString("title"));
                bundle.putString("subtitle", arguments.getString("subtitle"));
                bundle.putString("image", arguments.getString("image"));
                bundle.putParcelable("sfr-stream", currentStream);

                try {
                    // When start returns false nothing else happens. For LIVE_RESTART the app
                    // switches to the INNER panel and binds the activity again with "BZS.SA" set,
                    // returning before the delayed back navigation that other content types get.
                    if (PIPService.PipLauncher.start(activity, rect.left, rect.top, rect.width(), rect.height(), "/mediaplayer", bundle)) {
                        if (currentStream != null) {
                            switch (currentStream.getContentType()) {
                                case LIVE_RESTART:
                                    ((MainView) activity).getThemeHelper().navigateTo(KeyHandlingScreen.PanelPosition.INNER);

                                    Bundle bundle2 = new Bundle();
                                    bundle2.putBoolean("BZS.SA", true);
                                    ((SFRTvApplication) app).bindActivity(activity, bundle2);
                                    return;
                                default:
                                    break;
                            }
                        }
                        handler.postDelayed(restoreAppRunnable, 200L);

                    }
                } catch (PIPService.PipLauncher.PipException e) {
                    // BAD_PLAYER_STATE and NOT_SUPPORTED share the "not supported" snackbar with 0
                    // as its second argument, NO_PERMISSION_FOR_PIP shows the "disabled" message
                    // with -1, and other error types show nothing.
                    switch (e.getErrorType()) {
                        case BAD_PLAYER_STATE:
                        case NOT_SUPPORTED:
                            ((MediaPlayerScreen) screen).showSnackbar(activity.getString(R.string.pip_not_supported_error), 0);
                            break;
                        case NO_PERMISSION_FOR_PIP:
                            ((MediaPlayerScreen) screen).showSnackbar(activity.getString(R.string.pip_disabled_error), -1);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        @Override
        public void showEndWarning() {
        }

        @Override
        public void onBack() {
        }

        // Scale changes only reach the screen while it exists.
        @Override
        public void setZoom(double scale) {
            if (null != screen) {
                ((MediaPlayerScreen) screen).setVideoScale(scale);
            }
        }

        // This and the following quality and subtitle methods call the player directly, so the
        // lists and the selected quality reflect the stream the player currently holds.
        @Override
        public List<SFRCommonType.VIDEO_PIXEL_QUALITY> getAvailableQualities() {
            return player.getAvailableQualities();
        }

        @Override
        public SFRCommonType.VIDEO_PIXEL_QUALITY getDefaultQuality() {
            return player.getSelectedQuality();
        }

        @Override
        public AdMetadata getTrackList() {
            return player.getSubtitleTrack();
        }

        @Override
        public void setQuality(SFRCommonType.VIDEO_PIXEL_QUALITY quality) {
            player.setQuality(quality);
        }

    };
    /**
     * 20 000 ms: restorePosition treats the last 20 s of an item as its end and saves no position
     * of 20 s or less.
     */
    private long seekThresholdMs = 20 * 1000;
    private long resumeThresholdMs = 30 * 1000;
    /**
     * Registered with VideoCastManager in initScreen and removed in onTitleChanged; its callbacks
     * work on the screen and arguments of the current item.
     */
    private VideoCastConsumerImpl castConsumer = new VideoCastConsumerImpl() {

        @Override
        public void onConnected() {
        }

        // Only a local playback, with a target set and not GOOGLECAST, is moved to the cast device
        // when a cast application connects.
        @Override
        public void onApplicationConnected(ApplicationMetadata info, String applicationStatus, boolean connectionSuspended) {
            final SFRStream.SourceType target = streamTarget;
            if (target != null && target != SFRStream.SourceType.GOOGLECAST) {
                // Il faut envoyer la video vers le cast
                sendToCast();
            }
        }

        // Losing the cast connection leaves the player screen.
        @Override
        public void onDisconnected() {
            ((SFRTvApplication) app).getNavigator().goBack();
        }

        // Refreshes the central play/pause control and the casting device label from the player
        // state.
        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            // Update the playpause button and the cast device
            ((MediaPlayerScreen) screen).showCenterMediaControl();
            ((MediaPlayerScreen) screen).updateCastingDevice(screenListener.getPlayState());
        }

        // The id in customData.contentMetadata is compared with the current stream URL; when they
        // match nothing changes, otherwise a BUFFERED stream replaces the arguments and cast
        // panel, and a LIVE stream opens the live channel the cast service reports.
        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            // Update the displayed media if casting has been taken over by a remote controller

            MediaStatus status = VideoCastManager.getInstance().getMediaStatus();
            if (status == null || status.getMediaInfo() == null) {
                return;
            }

            final MediaInfo remoteMedia = status.getMediaInfo();
            String id = "";
            try {
                if (remoteMedia.getCustomData() != null) {
                    id = remoteMedia.getCustomData().getJSONObject("contentMetadata").getString("id");
                }
            } catch (JSONException e) {
                // N/A
            }

            if (currentStream != null && currentStream.getUrl() != null && currentStream.getUrl().equals(id)) {
                return;
            }

            // BUFFERED and LIVE are the only stream types handled; any other type is ignored.
            if (remoteMedia.getStreamType() == MediaInfo.STREAM_TYPE_BUFFERED) {
                // VOD casting has launched
                Bundle bundle = bundleFromCastInfo(remoteMedia);
                // bundleFromCastInfo returns null when there is no contentMetadata, and the screen
                // is then left unchanged.
                if (bundle == null) {
                    return;
                }
                // Replacing arguments makes getTitle, getSubtitle and getDurationSeconds report
                // the remote item; updateTitles and updateMetadata then redraw from it.
                arguments = bundle;
                ((MediaPlayerScreen) screen).updateTitles();
                updateMetadata(bundle);
            } else if (remoteMedia.getStreamType() == MediaInfo.STREAM_TYPE_LIVE) {
                // Live TV casting has launched
                SFRChannel channel = ((SFRTvApplication) app).getServiceProvider().getCastService().getChannel();
                // Without a channel from the cast service nothing changes; otherwise the
                // /mediaplayer back-stack entry is removed and /live opens with the channel
                // arguments.
                if (channel != null) {
                    ((SFRTvApplication) app).getBackStack().removeEntry("/mediaplayer");
                    ((SFRTvApplication) app).getNavigator().navigate("/live", LiveTvFragment.createChannelArguments(channel));
                }
            }
        }
    };
    /**
     * Switches to immersive mode; posted by onControlsHidden and, delayed, by matchesState, and
     * removed in onShow and onTitleChanged.
     */
    Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUi();
        }
    };
    /**
     * Whether the system navigation bar, and with it the controls, is shown; starts true and is
     * updated by matchesCode.
     */
    private boolean controlsVisible = true;
    /**
     * Loads replay streams for casting; its results come back to this fragment through onItem and
     * onStreamError.
     */
    private ReplaySource contentLoader;

    /**
     * Delegates to initScreen, which returns the MediaPlayerScreen it built or reused.
     */
    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String id, Bundle args) {
        return initScreen(inflater, container, id, args);
    }

    /**
     * app is read after the base constructor has run, so the ReplayRepository is built from the
     * application the base class holds.
     */
    public MediaPlayerFragment(ActivityHost activity, Bundle savedInstanceState) {
        super(activity, savedInstanceState);
        contentLoader = new ReplayRepository((SFRTvApplication) app);
    }

    /**
     * Opens the stream at a start position: LIVE_RESTART caps the jump back from now at the
     * configured offset, and other content opens at the value countStreamItems returns for the
     * stream.
     */
    private void startPlayback(SFRStream stream) {
        int seek = 0;
        switch (stream.getContentType()) {
            case LIVE_RESTART:
                SurcoufParams params = ((SFRTvApplication) app).getServiceProvider().getAppContext().getService(SurcoufParams.class);
                // chaine live.
                final long start = DateUtils.now();
                // Requires the PROGRAM_START_TIMESTAMP_MS extra as a decimal number, or
                // Long.parseLong throws NumberFormatException. Example: offsetStartMinutes 30
                // gives max 1 800 000 ms; a program started 45 minutes ago (diff 2 700 000) opens
                // with seek 1 800 000, one started 10 minutes ago opens with seek 0.
                long diff = start - Long.parseLong(stream.getExtra("PROGRAM_START_TIMESTAMP_MS"));
                long max = params.offsetStartMinutes * 60000L;

                // si le contenu a commencé depuis plus longtemps que le décalage autorisé > on ne revient pas au début
                if (diff > max) {
                    seek = (int) max;
                }
                player.open(stream, seek);
                break;
            default:
                player.open(stream, ((SFRTvApplication) app).getServiceProvider().getPassportService().countStreamItems(stream));
                break;
        }
    }

    /**
     * Effectue le chargement du droits et lance la lecture. <p/>
     * Note : les droits doivent être récupérés avant lecture pour les contenus OTG Exo.
     *
     * @param source
     */
    private void fetchRightsAndPlay(SFRStream source) {
        // If the network check fails no task is started: a preCheckNoNetworkToFetchRight error is
        // shown and the screen is left.
        if (!NetworkUtils.isDataAllowed(app, false, true, true, true, true, true)) {
            // Avant de récupérer les droits, on vérifie la connectivité.
            showError(new ServiceException(ServiceException.preCheckNoNetworkToFetchRight, "No Data Network available, but mandatory to fetch Rights"), true);
        } else {
            // La récupération des droits est mise en background
            new AsyncTask<SFRStream, Void, SFRStream>() {

                // doInBackground runs on Executors2.defaultExecutor and onPostExecute on the UI
                // thread; this field carries a failure from the first to the second.
                private Exception error;

                @Override
                protected SFRStream doInBackground(SFRStream... params) {
                    SFRStream result = null;
                    SFRStream stream = params[0];

                    // Le stream à jouer est un OTGStream en ExoPlayer
                    OTGContent otgContent = null;
                    // Each failed step records a fetchRightsError ServiceException and returns
                    // null: a lookup exception, no content, content that is not
                    // ExoPlayerOtgContent, or no VOD item.
                    try {
                        otgContent = ((SFRTvApplication) app).getServiceProvider().getOtgService().getOtgContentForStream(stream);
                    } catch (OtgService.OtgException e) {
                        error = new ServiceException(ServiceException.fetchRightsError, "Load content error for " + stream, e);
                        return null;
                    }

                    if (otgContent == null) {
                        error = new ServiceException(ServiceException.fetchRightsError, "No " + OTGContent.class.getSimpleName() + " for " + stream);
                        return null;
                    }

                    if (!(otgContent instanceof ExoPlayerOtgContent)) {
                        error = new ServiceException(ServiceException.fetchRightsError, "Bad content instance : " + otgContent.getClass().getSimpleName() + " instead of " + " " + ExoPlayerOtgContent.class.getSimpleName() + " for " + stream);
                        return null;
                    }
                    SFRVodItem content = ((ExoPlayerOtgContent) otgContent).getVodItem();
                    if (content == null) {
                        error = new ServiceException(ServiceException.fetchRightsError, "No " + SFRVodItem.class.getSimpleName() + " offline content for " + stream);
                        return null;
                    }

                    // Every catalog takes the default branch, so the entitled stream is always
                    // requested with the original stream's protocol; a ServiceException there is
                    // wrapped as fetchRightsError.
                    switch (content.getCatalog()) {
                        default:
                            // Chargement de l'entitlemented stream
                            try {
                                result = VodRepository.getEntitlementedStream(content, ((SFRTvApplication) app).getServiceProvider().getVodCatalogService(), stream.getProtocol());

                            } catch (ServiceException e) {
                                error = new ServiceException(ServiceException.fetchRightsError, "getEntitlementedStream() - Error " + e.getMessage(), e);
                                return null;
                            }
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(SFRStream stream) {
                    onStreamResolved(stream);
                }

                // On error the screen shows it and is left; otherwise, unless the task was
                // cancelled, the resolved stream replaces currentStream and goes through
                // startPlayback.
                protected void onStreamResolved(SFRStream stream) {
                    if (error != null) {
                        showError(error, true);
                    } else if (!isCancelled()) {
                        // Le stream contient les nouvelles informations de décryptage, on rejoue le contenu en fonction
                        currentStream = stream;
                        startPlayback(stream);
                    }

                }
            }.executeOnExecutor(Executors2.defaultExecutor, source);
        }
    }

    /**
     * Défini si une vod est dans les favoris.
     *
     * @param value
     * @param service
     */
    private void saveVodStream(boolean value, SFRStream service) {
        // Acts only on SVOD streams carrying both an order id and a catalog extra. The catalog
        // must be the exact name of a VodTypes.Provider constant, or valueOf throws
        // IllegalArgumentException, which is swallowed and nothing is saved. Called with true on
        // each stream change and with false in onTitleChanged.
        if (service != null && service.getContentType() != null) {
            switch (service.getContentType()) {
                case SVOD:
                    String id = service.getExtra(SFRStream.StreamParams.orderIdKey);
                    String provider = service.getExtra(SFRStream.StreamParams.catalogKey);
                    if (!StringUtils.isEmpty(id) && !StringUtils.isEmpty(provider)) {
                        try {
                            VodTypes.Provider providerType = VodTypes.Provider.valueOf(provider);
                            new VodRepository((SFRTvApplication) app).setFavorite(value, id, providerType);
                        } catch (IllegalArgumentException e) {
                            // N/A
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Order matters here: arguments and the cast consumer are set first, then the player is
     * chosen, the screen is created if needed and bound, the player is attached to its video view,
     * and only then is the stream picked and playback started.
     */
    public MediaPlayerScreen initScreen(LayoutInflater inflater, ViewGroup container, String id, Bundle args) {
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.VIEW).setKey(Report.ReportKey.VIEW_MEDIA_PLAYER).build());
        super.inflateScreen(inflater, container, id, args);

        getToolbarController().reset();

        arguments = args;

        // The consumer is added on each initScreen call and removed in onTitleChanged.
        VideoCastManager.getInstance().addVideoCastConsumer(castConsumer);
        // Both flags are overwritten by the branches below and passed to bindMediaContent. The
        // branches are tested in order, so a PIP reload wins over "sfr-stream", which wins over
        // "type", before falling back to raw arguments.
        boolean canSendToCast = true;
        boolean showTrick = false;
        // On détermine le player
        if (args != null && args.containsKey("view_loaded_from_pip")) {
            // Lecture venant du pip : le player est déjà initialisé
            showTrick = true;
            // A ViewException is ignored here, leaving player unchanged.
            try {
                player = ((VideoView) ((SFRTvApplication) app).getServiceProvider().getPlaybackService().getPayload()).getPlayer();
            } catch (ViewException e) { }
        } else if (args != null && args.containsKey("sfr-stream")) {
            // Le stream est fourni
            SFRStream sfrStream = (SFRStream) args.getParcelable("sfr-stream");

            streamTarget = SFRStream.SourceType.DEVICE;
            if (args.containsKey("target")) {
                // valueOf throws IllegalArgumentException when "target" is not an exact SourceType
                // name.
                streamTarget = SFRStream.SourceType.valueOf(args.getString("target"));
            }

            // A cast target gets StreamPlayerController without trick play, whatever the content
            // type.
            if (streamTarget == SFRStream.SourceType.GOOGLECAST) {
                canSendToCast = true;
                showTrick = false;
                player = new StreamPlayerController((SFRTvApplication) app);
            } else {
                switch (sfrStream.getContentType()) {
                    // Sharecast and OTG_VOD_NMP content use the player from ViewFactory with
                    // neither trick play nor cast.
                    case SHARECAST_VOD:
                    case SHARECAST_PVR:
                    case OTG_VOD_NMP:
                        showTrick = false;
                        canSendToCast = false;
                        player = ViewFactory.create((SFRTvApplication) app);
                        break;
                    default:
                        switch (((SFRTvApplication) app).getServiceProvider().getPlaybackService().getPlayerType()) {
                            case NATIVE:
                                canSendToCast = true;
                                NativePlayer nativePlayer = new NativePlayer((ConfigProvider) app);
                                showTrick = true;
                                // With the native player only HLS streams go through the proxy.
                                switch (sfrStream.getProtocol()) {
                                    case HLS:
                                        nativePlayer.setProxyEnabled(true);
                                        break;
                                    default:
                                        break;
                                }
                                player = nativePlayer;
                                break;
                            default:
                                canSendToCast = true;
                                showTrick = true;
                                player = new StreamPlayer((ConfigProvider) app);
                                break;
                        }
                        break;
                }
                // Applied after the player switch, so LIVE_RESTART disables trick play for
                // whichever player was chosen above.
                if (sfrStream.getContentType() == SFRStream.ContentType.LIVE_RESTART) {
                    // pas de trick play en live restart
                    showTrick = false;
                }
            }
        } else if (args != null && args.containsKey("type")) {
            // Le player est choisi selon le type de contenu
            streamTarget = SFRStream.SourceType.DEVICE;
            if (args.containsKey("target")) {
                streamTarget = SFRStream.SourceType.valueOf(args.getString("target"));
            }

            if (streamTarget == SFRStream.SourceType.GOOGLECAST) {
                canSendToCast = true;
                showTrick = false;
                player = new StreamPlayerController((SFRTvApplication) app);
            } else {
                // "type" must be an exact ContentType name, or valueOf throws
                // IllegalArgumentException.
                SFRStream.ContentType ct = SFRStream.ContentType.valueOf(args.getString("type"));

                switch (ct) {
                    // MEDIACENTER always uses NativePlayer without the proxy, whatever player type
                    // is configured.
                    case MEDIACENTER:
                        canSendToCast = true;
                        showTrick = true;
                        player = new NativePlayer((ConfigProvider) app);
                        break;
                    default:
                        switch (((SFRTvApplication) app).getServiceProvider().getPlaybackService().getPlayerType()) {
                            case NATIVE:
                                canSendToCast = true;
                                NativePlayer nativePlayer = new NativePlayer((ConfigProvider) app);
                                showTrick = true;
                                // In this branch the native player proxies REPLAY and LIVE_RESTART
                                // content only.
                                switch (ct) {
                                    case REPLAY:
                                    case LIVE_RESTART:
                                        nativePlayer.setProxyEnabled(true);
                                        break;
                                    default:
                                        break;
                                }
                                player = nativePlayer;
                                break;
                            default:
                                canSendToCast = true;
                                showTrick = true;
                                player = new StreamPlayer((ConfigProvider) app);
                                break;
                        }
                        break;
                }
                if (ct == SFRStream.ContentType.LIVE_RESTART) {
                    // pas de trick play en live restart
                    showTrick = false;
                }
            }
        } else {
            // Pas de stream préparé, il est construit depuis les arguments
            streamTarget = SFRStream.SourceType.DEVICE;
            if (args.containsKey("target")) {
                streamTarget = SFRStream.SourceType.valueOf(args.getString("target"));
            }
            // Unlike the two branches above, a cast target here gets canSendToCast false, and the
            // native player always uses the proxy.
            if (streamTarget == SFRStream.SourceType.GOOGLECAST) {
                canSendToCast = false;
                showTrick = false;
                player = new StreamPlayerController((SFRTvApplication) app);
            } else {
                switch (((SFRTvApplication) app).getServiceProvider().getPlaybackService().getPlayerType()) {
                    case NATIVE:
                        canSendToCast = true;
                        NativePlayer nativePlayer = new NativePlayer((ConfigProvider) app);
                        showTrick = true;
                        nativePlayer.setProxyEnabled(true);
                        player = nativePlayer;
                        break;
                    default:
                        canSendToCast = true;
                        showTrick = true;
                        player = new StreamPlayer((ConfigProvider) app);
                        break;
                }
            }
        }


        // On doit créer l'écran ensuite
        if (screen == null) {
            // An existing screen is reused; otherwise a new one is inflated into container.
            screen = new MediaPlayerScreen(inflater, container);
        }

        ((MediaPlayerScreen) screen).bindMediaContent(screenListener, showTrick, canSendToCast);
        player.attach(((MediaPlayerScreen) screen).getVideoView(), playerListener);
        // Si une liste de streams est fournie, on choisit le meilleur
        SFRStream stream = null;
        // The stream comes from, in order, an "sfr-streams" list, a single "sfr-stream", or a
        // stream built from "uri", "protocol", "protection" and "type"; this order differs from
        // the player choice above.
        if (args.containsKey("sfr-streams")) {
            ArrayList<SFRStream> streams = args.getParcelableArrayList("sfr-streams");
            SFRStream.SourceType sourceType = SFRStream.SourceType.DEVICE;
            if (args.containsKey("target")) {
                sourceType = SFRStream.SourceType.valueOf(args.getString("target"));
            }
            // selectBestStream picks by protocol and quality for the requested target; for
            // GOOGLECAST the cast panel shows the bundle metadata and the stream receives it as
            // extras.
            stream = selectBestStream(streams, sourceType);
            if (sourceType == SFRStream.SourceType.GOOGLECAST) {
                // force update with bundle metadata
                updateMetadata(args);
                stream = applyCastMetadata(stream, args);
            }
            currentStream = stream;

        } else if (args.containsKey("sfr-stream")) {
            stream = (SFRStream) args.getParcelable("sfr-stream");
            // LIVE_RESTART needs all five timeline extras: Integer.parseInt and Long.parseLong
            // throw NumberFormatException on a missing or non-numeric value, while ENABLE_SEEK
            // reads as false unless it equals "true" ignoring case.
            if (stream.getContentType() == SFRStream.ContentType.LIVE_RESTART) {
                // on setup la timeline pour le live avec info sur offset
                ((MediaPlayerScreen) screen).setPlaybackState(Boolean.parseBoolean(stream.getExtra("ENABLE_SEEK")),
                        Integer.parseInt(stream.getExtra("MARGIN_START_MS")),
                        Long.parseLong(stream.getExtra("PROGRAM_START_TIMESTAMP_MS")),
                        Long.parseLong(stream.getExtra("PROGRAM_END_TIMESTAMP_MS")),
                        Integer.parseInt(stream.getExtra("MARGIN_END_MS")));
            }

            // Sharecast content shows its own overlay with the title and image.
            if (stream.getContentType() == SFRStream.ContentType.SHARECAST_PVR ||
                    stream.getContentType() == SFRStream.ContentType.SHARECAST_VOD) {
                ((MediaPlayerScreen) screen).showSharecast(args.getString("title"), args.getString("image"));
            }

            SFRStream.SourceType sourceType = SFRStream.SourceType.DEVICE;
            if ((args.containsKey("target") ? SFRStream.SourceType.valueOf(args.getString("target")) : sourceType)
                    == SFRStream.SourceType.GOOGLECAST) {
                // force update with bundle metadata
                updateMetadata(args);
                stream = applyCastMetadata(stream, args);
            }
            currentStream = stream;

        } else {
            // The stream is not provided, we construct it with infos on intent
            SFRStream.ContentType ctype = SFRStream.ContentType.valueOf(args.getString("type"));
            SFRStream.SourceType sourceType = SFRStream.SourceType.DEVICE;
            if (args.containsKey("target")) {
                sourceType = SFRStream.SourceType.valueOf(args.getString("target"));
            }
            // "uri" serves as both URL and token; "protocol" and "protection" must be exact enum
            // names or valueOf throws.
            stream = SFRStream.builder().setUrl(args.getString("uri")).setToken(args.getString("uri"))
                    .setProtocol(SFRStream.Protocol.valueOf(args.getString("protocol")))
                    .setContentType(ctype)
                    .setSourceType(sourceType)
                    .setDrmType(SFRStream.DrmType.valueOf((args.getString("protection")))).build();

            if (sourceType == SFRStream.SourceType.GOOGLECAST) {
                // force update with bundle metadata
                updateMetadata(args);
                stream = applyCastMetadata(stream, args);
            }

            currentStream = stream;
        }

        // From PIP the player is already running, so only the OTG content is loaded. A stream
        // without a content type is not played and the screen navigates back.
        if (args.containsKey("view_loaded_from_pip")) {
            loadOtgContent(currentStream);
        } else if (currentStream.getContentType() != null) {
            startPlayback(currentStream);
            loadOtgContent(currentStream);
        } else {
            ((SFRTvApplication) app).getNavigator().goBack();
        }
        return (MediaPlayerScreen) screen;
    }

    /**
     * Example with seekThresholdMs 20 000: duration 600 000 and position 590 000 give d 10 000, so
     * 0 is stored; position 300 000 stores 300 000; position 15 000 stores nothing. When d is 0 or
     * negative, for instance with an unknown duration of -1 000, only the second test applies.
     */
    private void restorePosition(long position, int duration) {
        int d = duration - (int) position;
        if (d > 0 && d < seekThresholdMs) {
            // on est à la fin du contenu, on sauvegarde cette info pour ne pas repartir là.
            ((SFRTvApplication) app).getServiceProvider().getPassportService().setStreamTimestamp(currentStream, 0L);

        } else if (position > seekThresholdMs) {
            ((SFRTvApplication) app).getServiceProvider().getPassportService().setStreamTimestamp(currentStream, position);
        }
    }

    @Override
    protected void applyDefaultBackground() {
    }

    /**
     * Envoie le contenu en cours vers le Google Cast.
     */
    private void sendToCast() {
        // SVOD and SVOD_TRAILER are opened again as cast playback by navigating to /mediaplayer
        // with target GOOGLECAST and the current position; REPLAY first loads the replay item and
        // its cast streams, ending in onItem; other content types are not sent.
        if (currentStream != null) {
            switch (currentStream.getContentType()) {
                case SVOD:
                case SVOD_TRAILER:
                    if (arguments != null) {
                        arguments.putString("target", SFRStream.SourceType.GOOGLECAST.name());
                        // getTimeRange also saves the position through restorePosition; the local
                        // player is released unless PIPService is running.
                        arguments.putString("POSITION_MS", Long.toString(screenListener.getTimeRange().getPositionMs(TimeUnit.MILLISECONDS)));
                        if (!PIPService.isRunning() && player != null) {
                            player.release();
                        }
                        ((SFRTvApplication) app).getBackStack().removeEntry("/mediaplayer");
                        // With "target" set to GOOGLECAST, initScreen will choose
                        // StreamPlayerController for the new /mediaplayer screen.
                        getRouter().navigate("/mediaplayer", arguments);
                    }
                    break;
                case REPLAY:
                    // The stream URL of a replay serves as the replay item id.
                    String replayId = currentStream.getUrl();
                    if (replayId != null) {
                        // Chargement du replay puis de ses streams pour le cast
                        new AsyncTask<String, Void, SFRReplayItem>() {

                            Exception error;

                            @Override
                            protected SFRReplayItem doInBackground(String... params) {
                                return loadReplayItem(params);
                            }

                            @Override
                            protected void onPostExecute(SFRReplayItem item) {
                                onReplayItemLoaded(item);
                            }

                            // A ServiceException is kept in error and null is returned, so
                            // onReplayItemLoaded loads nothing and the item is not cast.
                            protected SFRReplayItem loadReplayItem(String... ids) {
                                String itemId = ids[0];
                                SFRReplayItem item;
                                try {
                                    item = ((SFRTvApplication) app).getServiceProvider().getReplayService().findReplayItem(itemId);
                                } catch (ServiceException e) {
                                    error = e;
                                    item = null;
                                }
                                return item;
                            }

                            protected void onReplayItemLoaded(SFRReplayItem item) {
                                if (error == null && item != null) {
                                    contentLoader.loadStream(item, MediaPlayerFragment.this, SFRStream.SourceType.GOOGLECAST);
                                }
                            }
                        }.executeOnExecutor(Executors2.defaultExecutor, replayId);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tears down in this order: the screen is released and cleared, so player callbacks that check
     * screen skip it; the pending immersive switch is cancelled; the favorite flag is cleared; the
     * player is released unless PIPService runs; the cast consumer is removed.
     */
    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);

        // on libère le screen
        if (null != screen) {
            ((MediaPlayerScreen) screen).release();
            screen = null;
        }
        handler.removeCallbacks(hideControlsRunnable);

        saveVodStream(false, currentStream);

        if (!PIPService.isRunning() && player != null) {
            player.release();
        }
        VideoCastManager.getInstance().removeVideoCastConsumer(castConsumer);
    }

    @Override
    public void onConfigChanged(Configuration newConfig, boolean screenSizeChanged) {
        super.onConfigChanged(newConfig, screenSizeChanged);
    }

    /**
     * Cancels a pending immersive switch and, while a screen exists, asks the router to go back.
     */
    @Override
    public void onShow() {
        handler.removeCallbacks(hideControlsRunnable);
        if (null != screen) {
            getRouter().goBack();
        }
    }

    /**
     * Attaches the player to this screen's video view again, with playerListener receiving its
     * events.
     */
    @Override
    public void onBackPressed() {
        if (null != screen) {
            // on attribue la vue au mediaplayer.
            player.attach(((MediaPlayerScreen) screen).getVideoView(), playerListener);
        }
    }

    /**
     * Masque la barre de statut et la navigation (mode immersif).
     */
    public void hideSystemUi() {
        // Without the sticky variant, SYSTEM_UI_FLAG_IMMERSIVE lets a user swipe clear these
        // flags, which shows up as a visibility change with HIDE_NAVIGATION unset.
        activity.getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    }

    //
    // UI Visibility
    //

    @Override
    public boolean accepts3(String id) {
        // le fragment a la barre de statut
        if (activity instanceof MainView) {
            ((MainView) activity).setToolbarVisible(true);
            // Only a MainView host gets its toolbar shown; other hosts get false.
            return true;
        }
        return false;
    }

    /**
     * Forces landscape on a MainView host and returns true; other hosts are left as they are and
     * get false.
     */
    @Override
    public boolean handleOrientation(String id) {
        if (activity instanceof MainView) {
            ((MainView) activity).setOrientation(MainView.Orientation.LANDSCAPE);
            return true;
        }
        return false;
    }

    /**
     * Switches to immersive mode on every call and always accepts.
     */
    @Override
    public boolean accepts(String id) {
        hideSystemUi();
        return true;
    }

    //
    // SystemUI Visibility
    //

    @Override
    public boolean matchesCode(int visibility) {
        // Example: visibility 0 sets controlsVisible true and shows the controls with the system
        // UI; any value with SYSTEM_UI_FLAG_HIDE_NAVIGATION (0x2) set makes it false and hides the
        // controls at once.
        controlsVisible = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
        if (controlsVisible) {
            if (null != screen) {
                ((MediaPlayerScreen) screen).setControlsVisibility(MediaPlayerControllerView.ControlsVisibility.SHOW_WITH_SYSTEM_UI);
            }
        } else {
            if (null != screen) {
                ((MediaPlayerScreen) screen).setControlsVisibility(MediaPlayerControllerView.ControlsVisibility.HIDE_WITHOUT_DELAY);
            }
        }
        return true;
    }

    @Override
    public boolean matchesState(boolean visibility) {
        // Schedules immersive mode CONTROLS_HIDE_DELAY_MS later, 5 000 ms by default, whatever
        // visibility is; onShow and onTitleChanged remove pending posts.
        handler.postDelayed(hideControlsRunnable, CONTROLS_HIDE_DELAY_MS);
        return true;
    }

    /**
     * Runs only when downloads are enabled in the feature config: looks up OTG content for the
     * stream in the background and hands it to the screen if found and the screen still exists. A
     * lookup error or null content leaves the screen unchanged.
     */
    private void loadOtgContent(final SFRStream stream) {
        if (((SFRTvApplication) app).getServiceProvider().getFeatureConfig().isDownloadEnabled()) {
            new AsyncTask<SFRStream, Void, OTGContent>() {

                Exception error;
                SFRStream requestedStream;

                @Override
                protected OTGContent doInBackground(SFRStream... params) {
                    return loadContent(params);
                }

                @Override
                protected void onPostExecute(OTGContent content) {
                    onContentLoaded(content);
                }

                protected OTGContent loadContent(SFRStream... params) {
                    requestedStream = params[0];
                    OTGContent content = null;
                    try {
                        content = ((SFRTvApplication) app).getServiceProvider().getOtgService().getOtgContentForStream(requestedStream);
                    } catch (OtgService.OtgException e) {
                        error = e;
                        content = null;
                    }
                    return content;
                }

                protected void onContentLoaded(OTGContent content) {
                    if (error == null && content != null && screen != null) {
                        ((MediaPlayerScreen) screen).setOtgContent(content);
                    }
                }

            }.executeOnExecutor(Executors2.defaultExecutor, stream);
        }
    }

    /**
     * Receives the streams loaded by the REPLAY path of sendToCast. Only a GOOGLECAST group with a
     * replay and current arguments is used: it builds new /mediaplayer arguments with metadata,
     * the stream list and the current position, releases the local player unless PIP runs, and
     * replaces this route.
     */
    @Override
    public void onItem(SFRReplayItem replay, StreamGroup streamGroup) {
        if (replay != null && streamGroup.getType() == SFRStream.SourceType.GOOGLECAST && arguments != null) {
            Bundle bundle = new Bundle();

            bundle.putBoolean("BZS.SA", true);

            bundle.putString("title", replay.getTitle());

            bundle.putInt("duration", replay.getDurationInSeconds());
            // The subtitle key is set only when the broadcast date exists and formats to a
            // non-empty string; otherwise getSubtitle returns null.
            if (!TextUtils.isEmpty(replay.getBroadcastDate())) {
                String subtitle = TimeFormatter.formatDateString(activity, replay.getBroadcastDate());
                if (!TextUtils.isEmpty(subtitle)) {
                    bundle.putString("subtitle", subtitle);
                }
            }
            bundle.putString("image", replay.getImageInfo() != null ? replay.getImageInfo().getUri() : null);

            // Passing a list makes initScreen run selectBestStream with the GOOGLECAST target.
            bundle.putParcelableArrayList("sfr-streams", streamGroup.getStreams());
            bundle.putString("target", SFRStream.SourceType.GOOGLECAST.name());

            bundle.putString("DESCRIPTION", replay.getLongDescription());
            // Directors and actors are added only when the replay has people.
            if (replay.hasPeople()) {
                bundle.putString("DIRECTORS", CastRoleFilter.joinNames(CastRoleFilter.filterDirectors(replay.getPeople())));
                bundle.putString("ACTORS", CastRoleFilter.joinNames(CastRoleFilter.filterActors(replay.getPeople())));
            }

            bundle.putString("POSITION_MS", Long.toString(screenListener.getTimeRange().getPositionMs(TimeUnit.MILLISECONDS)));
            if (!PIPService.isRunning() && player != null) {
                player.release();
            }
            ((SFRTvApplication) app).getBackStack().removeEntry("/mediaplayer");
            getRouter().navigate("/mediaplayer", bundle);
        }
    }

    /**
     * Stream loading errors leave the screen the same way playback errors do.
     */
    @Override
    public void onStreamError(ServiceException error) {
        showError(error, true);
    }

    /**
     * Only SVOD can match: on DEVICE the protocol must equal the preferred protocol, on GOOGLECAST
     * the fallback protocol; every other content or source type gives false.
     */
    private boolean isProtocolMatch(SFRStream.Protocol protocol, SFRStream.ContentType contentType, SFRStream.SourceType sourceType) {
        switch (contentType) {
            case SVOD:
                switch (sourceType) {
                    case DEVICE:
                        return ((SFRTvApplication) app).getServiceProvider().getAppContext().getStreamInfo().preferredProtocol == protocol;
                    case GOOGLECAST:
                        return ((SFRTvApplication) app).getServiceProvider().getAppContext().getStreamInfo().fallbackProtocol == protocol;
                    default:
                        return false;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Keeps the first stream as the default and compares each later one with it; streams must not
     * be null and an empty list gives null. A later SVOD stream whose protocol fits the target, or
     * a later non-SVOD SS stream, is returned at once; non-SVOD HLS streams replace the result by
     * quality; other protocols never replace it.
     */
    private SFRStream selectBestStream(List<SFRStream> streams, SFRStream.SourceType targetType) {
        SFRStream result = null;

        for (SFRStream stream : streams) {
            if (result == null) {
                result = stream;
                continue;
            }

            switch (stream.getContentType()) {
                case SVOD:
                    if (isProtocolMatch(stream.getProtocol(), SFRStream.ContentType.SVOD, targetType)) {
                        return stream;
                    }
                    break;
                default:
                    switch (stream.getProtocol()) {
                        case HLS:
                            // Example: [HLS SD a, HLS HD b, HLS SD c] keeps a, then takes b
                            // because HD beats SD, then c only if isHigherQuality(c, b). A result
                            // whose quality is neither SD nor HD is never replaced by an HLS
                            // stream.
                            switch (result.getVideoQuality()) {
                                case SD:
                                    switch (stream.getVideoQuality()) {
                                        case SD:
                                            // Check if eventually it has better quality
                                            if (SFRStream.StreamParams.isHigherQuality(stream, result)) {
                                                result = stream;
                                            }
                                            break;
                                        case HD:
                                        default:
                                            // HD is better than SD
                                            result = stream;
                                            break;
                                    }
                                    break;
                                case HD:
                                    if (SFRStream.StreamParams.isHigherQuality(stream, result)) {
                                        result = stream;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case SS:
                            return stream;
                        default:
                            break;
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Returns the single route string "/mediaplayer", the same key used with the back stack and
     * the error handler.
     */
    @Override
    public String[] requiredPermissions() {
        return new String[]{"/mediaplayer"};

    }

    /**
     * Does nothing once the screen has been released; when back is set the router goes back before
     * the error is handled under the "/mediaplayer" key. Every call in this class passes true.
     */
    private void showError(Exception error, boolean back) {
        if (null != screen) {

            if (back) {
                getRouter().goBack();
            }
            getMenuHelper().handleError("/mediaplayer", error);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // BACK first closes a shown controller and consumes the key; only when nothing was hidden
        // does the base class handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && null != screen) {
            if (((MediaPlayerScreen) screen).hideControllerIfShown()) {
                // the menu was shown, we just hid it
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shows the cast panel from the bundle's "title", "image", "DESCRIPTION", "DIRECTORS" and
     * "ACTORS" keys; without a screen nothing happens.
     */
    private void updateMetadata(Bundle bundle) {
        if (screen != null) {
            ((MediaPlayerScreen) screen).showGoogleCast(bundle.getString("title"),
                    bundle.getString("image"),
                    bundle.getString("DESCRIPTION"),
                    bundle.getString("DIRECTORS"),
                    bundle.getString("ACTORS"));
        }
    }

    /**
     * Turns receiver media into arguments for the build-from-arguments path of initScreen:
     * GOOGLECAST target, SVOD type, UNKNOWN protocol and NONE protection. Without contentMetadata
     * it returns null; title, imageURL and description are required, and if one is missing the
     * JSONException is caught after the bundle was created, so the bundle comes back holding only
     * the keys put before that point.
     */
    public static Bundle bundleFromCastInfo(MediaInfo info) {

        Bundle bundle = null;
        if (info != null && info.getCustomData() != null) {
            JSONObject jsonObject = null;
            JSONObject customData = info.getCustomData();
            try {
                jsonObject = customData.getJSONObject("contentMetadata");
                if (null != jsonObject) {
                    bundle = new Bundle();
                    bundle.putString("target", SFRStream.SourceType.GOOGLECAST.name());
                    bundle.putString("type", SFRStream.ContentType.SVOD.name());
                    bundle.putString("protocol", SFRStream.Protocol.UNKNOWN.name());
                    bundle.putString("protection", SFRStream.DrmType.NONE.name());

                    // The cast binds before the division, so the millisecond duration is narrowed
                    // to int first: 5 400 000 ms gives 5 400 s.
                    bundle.putInt("duration", (int) info.getStreamDuration() / 1000);

                    bundle.putString("title", jsonObject.getString("title"));
                    bundle.putString("image", jsonObject.getString("imageURL"));

                    bundle.putString("DESCRIPTION", jsonObject.getString("description"));
                    // director and actor are optional, because optString does not throw for a
                    // missing key.
                    bundle.putString("DIRECTORS", jsonObject.optString("director"));
                    bundle.putString("ACTORS", jsonObject.optString("actor"));
                }
            } catch (JSONException e) {
                // N/A
            }
        }
        return bundle;
    }

    /**
     * Returns a new stream built from a copy of the given one with six extras from the bundle;
     * keys the bundle lacks are passed as null.
     */
    private static SFRStream applyCastMetadata(SFRStream stream, Bundle bundle) {
        // Refresh the stream info extra params for the casting metadata and position
        return SFRStream.toBuilder(stream).putExtra("IMAGE_URL", bundle.getString("image"))
                .putExtra("TITLE", bundle.getString("title"))
                .putExtra("DESCRIPTION", bundle.getString("DESCRIPTION"))
                .putExtra("POSITION_MS", bundle.getString("POSITION_MS"))
                .putExtra("DIRECTORS", bundle.getString("DIRECTORS"))
                .putExtra("ACTORS", bundle.getString("ACTORS")).build();
    }
}
