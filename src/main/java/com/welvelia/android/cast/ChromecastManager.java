/*
 * Wraps the Cast companion library's VideoCastManager singleton to implement the app's
 * CastService. The constructor configures and initializes the library and registers an anonymous
 * consumer; that consumer's callbacks update the connection state, record report events through
 * the event registry and react to messages from the receiver. Each startCast variant builds a
 * MediaInfo from stream, channel or radio metadata and goes through loadMedia. If the library
 * reports no connection, the load is kept as a PendingCast and replayed when
 * onApplicationConnected fires. Control commands are JSON objects sent over the custom data
 * channel by sendMessage, and the audio and caption track lists are filled from "vm_info" messages
 * and cleared before each load.
 */
package com.welvelia.android.cast;

import android.content.Context;
import android.os.Build;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.welvelia.android.cast.metadata.CastMetadata;
import com.welvelia.android.cast.ui.CastAvailabilityConsumer;
import com.welvelia.android.cast.ui.CastFtuOverlay;
import com.welvelia.android.cast.ui.CastMediaInfoFactory;
import com.welvelia.android.tv.model.channel.StreamItem;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.CastService;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ChannelService;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromecastManager implements CastService {

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(ChromecastManager.class);

    /**
     * Static, so the consumer that bindMenuItem registers stays reachable from stop on any
     * instance. Only a bindMenuItem call that shows the overlay replaces it.
     */
    private static CastAvailabilityConsumer mediaRouteConsumer;

    private AppContext appContext = null;
    private Context context = null;
    private AppEventListenerRegistry eventSink = null;
    private VideoCastManager videoCastManager = null;
    private String appId = null;
    private boolean supportsCastUi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    private ChannelService2 channelRepository = null;

    /**
     * Holds the last subscriber id sent by sendWelcome. It is static, so the value is shared
     * across instances.
     */
    private static String welcomeMessage = null;

    /**
     * Every control message is a JSON object whose commandKey field carries one of the command
     * strings below, for example {"command":"DISCONNECT"}. The language commands add a "language"
     * field.
     */
    private static String commandKey = "command";
    private static String contentMetadataKey = "contentMetadata";
    private static String DISCONNECT_COMMAND = "DISCONNECT";
    private static String SELECT_LANGUAGE_COMMAND = "SELECT_LANGUAGE";
    private static String SELECT_CAPTIONS_COMMAND = "SELECT_CAPTIONS";
    private static String UPDATE_METADATA_COMMAND = "UPDATE_METADATA";
    private static String STAY_CONNECTED_COMMAND = "STAY_CONNECTED";

    /**
     * The four track fields stay null until resetTracks first runs, so the array getters return
     * null before any load or vm_info message. Each loadMedia later resets them to empty lists and
     * "", and parseTracks fills them.
     */
    private ArrayList<String> audioLanguages;
    private String selectedAudioLanguage;
    private ArrayList<String> captionLanguages;
    private String selectedCaptionLanguage;

    /**
     * Single listener slot: addCallback overwrites it, and every use checks it for null first.
     */
    private CastCallback listener;

    /**
     * Last status string the receiver application reported through onApplicationStatusChanged.
     */
    private String applicationStatus = null;

    /**
     * Moves to CONNECTING when the device connects, to CONNECTED when the receiver application
     * connects, and to DISCONNECTED when the application disconnects.
     */
    private CastConnectionState connectionState = CastConnectionState.UNKNOWN;

    /**
     * At most one queued load: a newer failed load overwrites it. It is consumed on application
     * connect and dropped on a disconnection reason or an application connection failure.
     */
    private PendingCast pendingCast = null;

    private VideoCastConsumer castConsumer = new VideoCastConsumerImpl() {

        @Override
        public void onFailed(int resourceId, int statusCode) {
            if (resourceId > 0) {
                context.getString(resourceId);
            }

        }

        @Override
        public void onConnectionSuspended(int cause) {
        }

        @Override
        public void onConnectivityRecovered() {
        }

        @Override
        public void onUiVisibilityChanged(boolean visible) {
        }

        @Override
        public void onReconnectionStatusChanged(int status) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // A failed device connection is reported as a connect failure; no state changes here.
            ReportEvent.Builder eventBuilder = ReportEvent.builder()
                    .setType(ReportEvent.ServiceCall.WS_CHROMECAST_CONNECT)
                    .setKey(ReportEvent.Outcome.FAILURE);
            eventSink.trackEvent(eventBuilder.build());
        }

        @Override
        public void onCastAvailabilityChanged(boolean castPresent) {
        }

        @Override
        public void onMediaLoadResult(int statusCode) {
        }

        @Override
        public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
            // Each detected device is reported as a successful scan, so one scan can produce
            // several events.
            ReportEvent.Builder eventBuilder = ReportEvent.builder()
                    .setType(ReportEvent.ServiceCall.WS_CHROMECAST_SCAN)
                    .setKey(ReportEvent.Outcome.SUCCESS);
            eventSink.trackEvent(eventBuilder.build());
        }

        @Override
        public void onDisconnectionReason(int reason) {
            // The queued load is dropped before anything else, so it is not replayed on a later
            // connection. disconnectApp then tries to send DISCONNECT and reports a failure if no
            // connection remains.
            pendingCast = null;
            disconnectApp();
        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onDeviceSelected(CastDevice castDevice, MediaRouter.RouteInfo info) {
        }

        @Override
        public void onConnected() {
            // A device connection alone only means CONNECTING; CONNECTED waits for
            // onApplicationConnected.
            connectionState = CastConnectionState.CONNECTING;
            ReportEvent.Builder eventBuilder = ReportEvent.builder()
                    .setType(ReportEvent.ServiceCall.WS_CHROMECAST_CONNECT)
                    .setKey(ReportEvent.Outcome.SUCCESS);
            eventSink.trackEvent(eventBuilder.build());
        }

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
            connectionState = CastConnectionState.CONNECTED;
            // The welcome is sent only when this connection launched the receiver application, not
            // when it joined one already running.
            if (wasLaunched) {
                // New launch
                sendWelcome();
            }
            if (pendingCast != null) {
                // pendingCast is moved to a local and cleared before replaying. loadMedia may
                // store a new PendingCast if the load fails again, and clearing afterwards would
                // erase it.
                PendingCast cast = pendingCast;
                pendingCast = null;
                loadPending(cast);
            }
            ReportEvent.Builder eventBuilder = ReportEvent.builder()
                    .setType(ReportEvent.ServiceCall.WS_CHROMECAST_CONNECT_APP)
                    .setKey(ReportEvent.Outcome.SUCCESS);
            eventSink.trackEvent(eventBuilder.build());
        }

        @Override
        public void onApplicationConnectionFailed(int errorCode) {
            // The queued load is discarded because the application never came up; errorCode
            // becomes the event value.
            pendingCast = null;
            ReportEvent.Builder eventBuilder = ReportEvent.builder()
                    .setType(ReportEvent.ServiceCall.WS_CHROMECAST_CONNECT_APP)
                    .setKey(ReportEvent.Outcome.FAILURE)
                    .setValue(Integer.toString(errorCode));
            eventSink.trackEvent(eventBuilder.build());
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            // Only the state changes: a queued load survives and is replayed if the application
            // connects again.
            connectionState = CastConnectionState.DISCONNECTED;
        }

        @Override
        public void onApplicationStopFailed(int errorCode) {
        }

        @Override
        public void onApplicationStatusChanged(String appStatus) {
            applicationStatus = appStatus;
        }

        @Override
        public void onMediaQueueUpdated(List<MediaQueueItem> queueItems, MediaQueueItem item, int repeatMode,
                                        boolean shuffle) {

        }

        @Override
        public void onMediaQueueOperationResult(int operationId, int status) {
        }

        @Override
        public void onRemoteMediaPreloadStatusUpdated(MediaQueueItem item) {
        }

        @Override
        public void onTextTrackLocaleChanged(Locale locale) {

        }

        @Override
        public void onTextTrackEnabledChanged(boolean isEnabled) {

        }

        @Override
        public void onTextTrackStyleChanged(TextTrackStyle textTrackStyle) {

        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            // The listener's onConnected fires on every player status update, before the status is
            // read.
            if (listener != null) {
                listener.onConnected();
            }

            int mediaStatus = videoCastManager.getPlaybackStatus();
            switch (mediaStatus) {
                case MediaStatus.PLAYER_STATE_PLAYING:
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onVolumeChanged(double value, boolean isMute) {
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
        }

        @Override
        public void onDataMessageReceived(String message) {
            try {
                // Receiver messages are JSON with an "event" field. A "vm_info" event carries
                // track data under "message", for example
                // {"event":"vm_info","message":{"audio":{"languages":["fr","en"],"selected":"fr"}}}.
                // Malformed JSON is dropped silently by the catch below.
                JSONObject json = new JSONObject(message);
                if (json.has("event")) {
                    String event = json.getString("event");
                    if (event.equals("vm_info")) {
                        // Notification message
                        if (json.has("message")) {
                            JSONObject data = json.getJSONObject("message");
                            parseTracks(data);
                            // After the tracks are parsed, the listener gets onDisconnected, the
                            // same callback loadMedia fires after clearing tracks.
                            if (listener != null) {
                                listener.onDisconnected();
                            }
                        }
                    } else if (event.equals("confirm_presence")) {

                    } else if (event.equals("streaming_error") || event.equals("error")) {
                        // Streaming error message
                        if (json.has("message")) {
                            JSONObject error = json.getJSONObject("message");
                        }
                    }
                }
            } catch (JSONException ex) {

            }
        }

        @Override
        public void onDataMessageSendFailed(int errorCode) {

        }

        @Override
        public void onUpcomingPlayClicked(View view, MediaQueueItem upcomingItem) {

        }

        @Override
        public void onUpcomingStopClicked(View view, MediaQueueItem upcomingItem) {

        }
    };

    /**
     * getApplication supplies the Context used throughout, and getAppId supplies the receiver
     * application id. The other methods reach the library through getInstance, so this constructor
     * must have run first.
     */
    public ChromecastManager(AppEventListenerRegistry eventSink, AppContext appContext, ChannelService2 channelRepository, Class targetActivity) {
        this.appContext = appContext;
        this.eventSink = eventSink;
        this.channelRepository = channelRepository;
        this.context = appContext.getApplication();
        this.appId = appContext.getAppId();

        // The namespace added here is the channel that sendMessage and onDataMessageReceived use
        // for control commands and events.
        CastConfiguration options = new CastConfiguration.Builder(appId)
                .setTargetActivity(targetActivity)
                .addNamespace("urn:x-cast:com.welvelia.cast.sfrtv")
                .enableNotification()
                .enableLockScreen()
                .enableWifiReconnection()
                .enableAutoReconnect()
                .enableCaptionManagement()
                .setNextPrevVisibilityPolicy(2)
                .setLaunchOptions(false, Locale.getDefault())
                .setCastControllerImmersive(true)
                .addNotificationAction(1, true)
                .addNotificationAction(4, true)
                .build();

        // initialize must come before getInstance. setStopOnDisconnect(false) asks the library not
        // to stop receiver playback when this sender disconnects.
        VideoCastManager.initialize(context, options);
        videoCastManager = VideoCastManager.getInstance();
        videoCastManager.clearMediaSession();
        videoCastManager.setStopOnDisconnect(false);

        videoCastManager.addVideoCastConsumer(castConsumer);
    }

    /**
     * Replaces the channel repository, for example when the platform mode changes.
     */
    public void setChannelRepository(ChannelService2 channelRepository) {
        // getChannel reads this field at call time, so a replacement takes effect on the next
        // lookup.
        this.channelRepository = channelRepository;
    }

    @Override
    public void disconnect() {
        // Only lowers the library's visible-UI counter. It should be paired with getCastState,
        // which raises it, to keep the count balanced.
        VideoCastManager.getInstance().decrementUiCounter();
    }

    @Override
    public void getCastState() {
        VideoCastManager.getInstance().incrementUiCounter();
    }

    @Override
    public MenuItem getMenuItem(Menu menu, int menuResource) {
        return VideoCastManager.getInstance().addMediaRouterButton(menu, menuResource);
    }

    @Override
    public boolean isPlaying() {
        return VideoCastManager.getInstance().isConnecting();
    }

    @Override
    public boolean isConnected() {
        return VideoCastManager.getInstance().isConnected();
    }

    @Override
    public void play() throws CastException2 {
        try {
            // Connection-loss exceptions map to NO_CAST_CONNECTION; any other library
            // CastException maps to CAST_ERROR with its message. pause follows the same mapping.
            videoCastManager.play();
        } catch (TransientNetworkDisconnectionException | NoConnectionException ex) {
            throw new CastException2(CastException2.CastErrorCode.NO_CAST_CONNECTION);
        } catch (CastException e) {
            throw new CastException2(CastException2.CastErrorCode.CAST_ERROR, e.getMessage());
        }
    }

    @Override
    public void pause() throws CastException2 {
        try {
            videoCastManager.pause();
        } catch (TransientNetworkDisconnectionException | NoConnectionException ex) {
            throw new CastException2(CastException2.CastErrorCode.NO_CAST_CONNECTION);
        } catch (CastException e) {
            throw new CastException2(CastException2.CastErrorCode.CAST_ERROR, e.getMessage());
        }
    }

    @Override
    public void seek(long millis) throws CastException2 {
        try {
            // The millisecond value is narrowed to int, so positions above Integer.MAX_VALUE wrap:
            // 2,147,483,648 ms becomes a negative seek target. An IllegalStateException is
            // rethrown as CAST_ERROR carrying its cause.
            videoCastManager.seek((int) millis);
        } catch (TransientNetworkDisconnectionException | NoConnectionException ex) {
            throw new CastException2(CastException2.CastErrorCode.NO_CAST_CONNECTION);
        } catch (IllegalStateException ex) {
            throw new CastException2(CastException2.CastErrorCode.CAST_ERROR, ex.getCause());
        }
    }

    public void sendWelcome() {
        JSONObject controlCommand = new JSONObject();
        try {
            // The application object must implement ConfigProvider, or this cast throws
            // ClassCastException. The local channelRepository shadows the field of the same name.
            ConfigProvider cp = (ConfigProvider) appContext.getApplication();
            ChannelService channelRepository = cp.getServiceProvider().getFeatureConfig();
            // With no feature config, nothing is sent and no event is recorded. Otherwise the
            // subscriber id itself is the command value: {"command":"<subscriber id>"}.
            if (channelRepository != null) {
                welcomeMessage = channelRepository.getSubscriberId();
                controlCommand.put(commandKey, welcomeMessage);
                sendMessage(controlCommand.toString());

                ReportEvent.Builder eventBuilder = ReportEvent.builder()
                        .setType(ReportEvent.ServiceCall.WS_CHROMECAST_SHOW_WELCOME)
                        .setKey(ReportEvent.Outcome.SUCCESS);
                eventSink.trackEvent(eventBuilder.build());
            }
        } catch (JSONException e) {
            ReportEvent.Builder eventBuilder = ReportEvent.builder()
                    .setType(ReportEvent.ServiceCall.WS_CHROMECAST_SHOW_WELCOME)
                    .setKey(ReportEvent.Outcome.FAILURE);
            eventSink.trackEvent(eventBuilder.build());
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            ReportEvent.Builder eventBuilder = ReportEvent.builder()
                    .setType(ReportEvent.ServiceCall.WS_CHROMECAST_SHOW_WELCOME)
                    .setKey(ReportEvent.Outcome.FAILURE);
            eventSink.trackEvent(eventBuilder.build());
        }
    }

    public void disconnectApp() {
        JSONObject controlCommand = new JSONObject();
        try {
            // A JSONException is ignored without a report; only connection failures are reported
            // as DISCONNECT_APP failures.
            controlCommand.put(commandKey, DISCONNECT_COMMAND);
            sendMessage(controlCommand.toString());
            ReportEvent.Builder eventBuilder = ReportEvent.builder()
                    .setType(ReportEvent.ServiceCall.WS_CHROMECAST_DISCONNECT_APP)
                    .setKey(ReportEvent.Outcome.SUCCESS);
            eventSink.trackEvent(eventBuilder.build());
        } catch (JSONException e) {
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            ReportEvent.Builder eventBuilder = ReportEvent.builder()
                    .setType(ReportEvent.ServiceCall.WS_CHROMECAST_DISCONNECT_APP)
                    .setKey(ReportEvent.Outcome.FAILURE);
            eventSink.trackEvent(eventBuilder.build());
        }
    }

    @Override
    public MediaStatus getMediaStatus() {
        return VideoCastManager.getInstance().getMediaStatus();
    }

    @Override
    public int getVolumeStep() {
        return videoCastManager.getPlaybackStatus();
    }

    @Override
    public long getDuration() throws CastException2 {
        long result;
        try {
            result = videoCastManager.getMediaDuration();
        } catch (TransientNetworkDisconnectionException | NoConnectionException ex) {
            // -1 stands for "no connection" instead of throwing, even though the signature allows
            // CastException2.
            result = -1;
        }
        return result;
    }

    @Override
    public long getPosition() throws CastException2 {
        try {
            // Unlike getDuration, a lost connection here surfaces as NO_CAST_CONNECTION rather
            // than as a sentinel value.
            return videoCastManager.getCurrentMediaPosition();
        } catch (TransientNetworkDisconnectionException | NoConnectionException ex) {
            throw new CastException2(CastException2.CastErrorCode.NO_CAST_CONNECTION);
        }
    }

    @Override
    public void startCast(SFRStream stream, String drmToken, SFRChannel ch, SFREpgProgram prg) {
        // Nothing is reported or loaded when stream or ch is null; prg is passed through without a
        // check.
        if (stream != null && stream != null && ch != null) {

            eventSink.trackEvent(Report.builder()
                            .setType(Report.ReportType.USER_ACTION)
                            .setKey(Report.ReportKey.USER_ACTION_PLAY_STREAM)
                            .setMessage(stream.getContentType() + "/" + stream.getProtocol() + "/" + stream.getDrmType() + " chromecast")
                            .build()
            );

            CastMetadata cm = CastMediaInfoFactory.fromChannel(context, stream, drmToken, ch, prg);

            // The stream token is the content id. The metadata is also serialized into the custom
            // data, where getChannel later looks for a contentMetadata object carrying channelId.
            MediaInfo media = new MediaInfo.Builder(stream.getToken())
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setStreamDuration(30000L)
                    .setContentType("video/mp4")
                    .setMetadata(cm)
                    .setCustomData(cm.toJson(context))
                    .build();

            eventSink.trackEvent(Report.builder()
                            .setType(Report.ReportType.USER_ACTION)
                            .setKey(Report.ReportKey.USER_ACTION_CAST_LIVE_CHANNEL)
                            .setMessage(ch.getTitle())
                            .build()
            );

            // "live" becomes the event value and, if the load is queued, the PendingCast id.
            // Playback starts at position 0 with autoplay.
            loadMedia("live", media, true, 0);
        }
    }

    @Override
    public void startCast(SFRStream stream, String drmToken, String currentChannel, String previousChannel) {
        // stream is dereferenced without a null check, so a null stream throws
        // NullPointerException here.
        CastMetadata metadata = CastMediaInfoFactory.fromStream(context, stream, drmToken, currentChannel, previousChannel);
        MediaInfo media = new MediaInfo.Builder(stream.getToken())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/mp4")
                .setMetadata(metadata)
                .setCustomData(metadata.toJson(context))
                .build();

        // The report key depends on the content type: trailer, replay, and everything else as VOD.
        // The "TITLE" extra is the message in all three cases.
        if (stream.getContentType() == SFRStream.ContentType.SVOD_TRAILER) {
            eventSink.trackEvent(Report.builder()
                            .setType(Report.ReportType.USER_ACTION)
                            .setKey(Report.ReportKey.USER_ACTION_CAST_VOD_TRAILER)
                            .setMessage(stream.getExtra("TITLE"))
                            .build()
            );
        } else if (stream.getContentType() == SFRStream.ContentType.REPLAY) {
            eventSink.trackEvent(Report.builder()
                            .setType(Report.ReportType.USER_ACTION)
                            .setKey(Report.ReportKey.USER_ACTION_CAST_CATCHUP)
                            .setMessage(stream.getExtra("TITLE"))
                            .build()
            );
        } else {
            eventSink.trackEvent(Report.builder()
                            .setType(Report.ReportType.USER_ACTION)
                            .setKey(Report.ReportKey.USER_ACTION_CAST_VOD_SVOD)
                            .setMessage(stream.getExtra("TITLE"))
                            .build()
            );

        }

        // The "POSITION_MS" extra is parsed as a decimal int: "90000" starts playback 90 s in, and
        // an absent extra starts at 0. A non-numeric value throws NumberFormatException before
        // anything is loaded.
        int startPosition = (stream.getExtra("POSITION_MS") != null) ? Integer.valueOf(stream.getExtra("POSITION_MS")) : 0;
        // Trailers are loaded under the id "vod_trailer", all other contents under "vod".
        loadMedia((stream.getContentType() == SFRStream.ContentType.SVOD_TRAILER) ? "vod_trailer" : "vod", media, true, startPosition);
    }

    @Override
    public void startCast(StreamItem item) {
        // Unlike the other variants, this one does nothing while disconnected or when item or its
        // stream URI is null. It only reaches the pending path if the connection drops during the
        // load.
        if (isConnected()) {
            if (item != null) {
                CastMetadata metadata = CastMediaInfoFactory.fromContentItem(item);
                if (item.getStreamUri() != null) {
                    // The stream URI is the content id, sent as a live audio stream.
                    MediaInfo media = new MediaInfo.Builder(item.getStreamUri())
                            .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                            .setContentType("audio/mp3")
                            .setMetadata(metadata)
                            .setCustomData(metadata.toJson(context))
                            .build();

                    eventSink.trackEvent(Report.builder()
                                    .setType(Report.ReportType.USER_ACTION)
                                    .setKey(Report.ReportKey.USER_ACTION_CAST_RADIO)
                                    .setMessage(item.getName())
                                    .build()
                    );

                    loadMedia("radio", media, true, 0);
                }
            }
        }
    }

    private void loadPending(PendingCast cast) {
        // Replays the saved arguments exactly, so the report value and start position match the
        // original request.
        loadMedia(cast.mediaId, cast.mediaInfo, cast.autoPlay, cast.position);
    }

    private void loadMedia(String id, MediaInfo media, boolean autoPlay, int startPosition) {
        // Track lists are cleared first so that tracks from the previous media are never offered
        // for the new one. The listener is then notified through onDisconnected.
        resetTracks();
        if (listener != null) {
            listener.onDisconnected();
        }
        try {
            // Only connection-loss exceptions are caught and turned into a pending load; any other
            // exception from the library propagates to the caller.
            VideoCastManager.getInstance().loadMedia(media, autoPlay, startPosition);
            ReportEvent.Builder eventBuilder = ReportEvent.builder()
                    .setType(ReportEvent.ServiceCall.WS_CHROMECAST_CAST)
                    .setKey(ReportEvent.Outcome.SUCCESS)
                    .setValue(id);
            eventSink.trackEvent(eventBuilder.build());
        } catch (TransientNetworkDisconnectionException | NoConnectionException ex) {
            // Kept so it can be loaded once the receiver application is connected
            pendingCast = new PendingCast(id, media, autoPlay, startPosition);
            ReportEvent.Builder eventBuilder = ReportEvent.builder()
                    .setType(ReportEvent.ServiceCall.WS_CHROMECAST_CAST)
                    .setKey(ReportEvent.Outcome.FAILURE)
                    .setValue(id);
            eventSink.trackEvent(eventBuilder.build());
        }
    }

    private void sendMessage(String message) throws TransientNetworkDisconnectionException, NoConnectionException {
        // Sends on the custom namespace set in the constructor. Connection exceptions propagate,
        // and each caller decides whether to report or ignore them.
        videoCastManager.sendDataMessage(message);
    }

    @Override
    public SFRChannel getChannel() {
        SFRChannel ch = null;

        // Walks media status, media info, custom data, contentMetadata and finally channelId. If
        // any step is missing, or the lookup throws ServiceException, the result is null.
        MediaStatus ms = VideoCastManager.getInstance().getMediaStatus();
        if (ms != null) {
            if (ms.getMediaInfo() != null) {
                JSONObject custom = ms.getMediaInfo().getCustomData();
                if (custom != null) {
                    try {
                        // getJSONObject throws JSONException when the key is absent, which the
                        // outer catch turns into a null result.
                        JSONObject contentMetadata = custom.getJSONObject(contentMetadataKey);
                        if (contentMetadata != null) {
                            // The null fallback means an absent channelId skips the repository
                            // lookup.
                            String chId = contentMetadata.optString("channelId", null);
                            if (chId != null) {
                                try {
                                    ch = channelRepository.findChannel(SFRChannel.ChannelKey.CHANNEL_ID, chId);
                                } catch (ServiceException e) {

                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }

        return ch;
    }

    @Override
    public void addCallback(CastCallback listener) {
        // Passing null detaches the current listener, since every use is null-checked.
        this.listener = listener;
    }

    private void parseTracks(JSONObject data) {
        // Resetting first means a section missing from the message leaves an empty list and "".
        // For example, {"audio":{"languages":["fr","en"],"selected":"en"}} yields audio [fr, en]
        // with "en" selected, and empty captions.
        resetTracks();

        try {
            if (data.has("audio")) {
                JSONObject audio = data.getJSONObject("audio");
                if (audio.has("languages")) {
                    JSONArray languages = audio.getJSONArray("languages");
                    if (audio.has("selected")) {
                        selectedAudioLanguage = audio.getString("selected");
                    }
                    // A JSONException midway keeps the entries already added; the catch below
                    // drops the rest.
                    for (int i = 0; i < languages.length(); i++) {
                        audioLanguages.add(languages.getString(i));
                    }
                }
            }

            if (data.has("captions")) {
                JSONObject captions = data.getJSONObject("captions");
                if (captions.has("languages")) {
                    JSONArray languages = captions.getJSONArray("languages");
                    if (captions.has("selected")) {
                        selectedCaptionLanguage = captions.getString("selected");
                    }
                    for (int i = 0; i < languages.length(); i++) {
                        captionLanguages.add(languages.getString(i));
                    }
                }
            }
        } catch (JSONException ex) {

        }
    }

    @Override
    public String getSelectedAudioLanguage() {
        return selectedAudioLanguage;
    }

    @Override
    public String[] getAudioLanguages() {
        // Returns a new array copy, so callers cannot change the internal list. The result is null
        // only before the first reset.
        return audioLanguages != null ? audioLanguages.toArray(new String[audioLanguages.size()]) : null;
    }

    @Override
    public String getSelectedCaptionLanguage() {
        return selectedCaptionLanguage;
    }

    @Override
    public String[] getCaptionLanguages() {
        return captionLanguages != null ? captionLanguages.toArray(new String[captionLanguages.size()]) : null;
    }

    @Override
    public void selectAudioLanguage(String lang) {
        // A null or empty language sends nothing. The sendMessage connection exceptions are caught
        // through IOException, so a failed send is silent.
        if (!TextUtils.isEmpty(lang)) {
            JSONObject controlCommand = new JSONObject();
            try {
                controlCommand.put(commandKey, SELECT_LANGUAGE_COMMAND);
                controlCommand.put("language", lang);
                sendMessage(controlCommand.toString());
            } catch (JSONException | IllegalStateException | IOException ex) {
            }
        }
    }

    @Override
    public void selectCaptionLanguage(String lang) {
        // Unlike audio, a null or empty caption language is still sent, as "".
        if (TextUtils.isEmpty(lang)) {
            lang = "";
        }
        JSONObject controlCommand = new JSONObject();
        try {
            controlCommand.put(commandKey, SELECT_CAPTIONS_COMMAND);
            controlCommand.put("language", lang);
            sendMessage(controlCommand.toString());
        } catch (JSONException | IllegalStateException | IOException ex) {
        }
    }

    private void resetTracks() {
        // New empty lists and "" put the track state into its non-null form, which the getters
        // then report as empty rather than null.
        audioLanguages = new ArrayList<>();
        selectedAudioLanguage = "";
        captionLanguages = new ArrayList<>();
        selectedCaptionLanguage = "";
    }


    @Override
    public double getVolume() {
        // Returns 0.0 when there is no connection, the same value as zero volume.
        double result = 0.0;
        try {
            result = videoCastManager.getVolume();
        } catch (TransientNetworkDisconnectionException | NoConnectionException ex) {
        }
        return result;
    }

    @Override
    public void setVolume(double volume) {
        try {
            // Failures are swallowed, so the caller gets no sign that the volume was not applied.
            videoCastManager.setVolume(volume);
        } catch (CastException | TransientNetworkDisconnectionException | NoConnectionException ex) {
        }
    }

    @Override
    public void bindMenuItem(MenuItem item, Context context) {
        // The availability consumer is registered only when the first-use overlay is shown.
        // Otherwise mediaRouteConsumer keeps whatever an earlier call stored.
        if (CastFtuOverlay.shouldShow(context)) {
            CastFtuOverlay.showOverlay(context, item);
            mediaRouteConsumer = new CastAvailabilityConsumer(context, item);
            VideoCastManager.getInstance().addVideoCastConsumer(mediaRouteConsumer);
        }
    }

    @Override
    public void stop() {
        CastFtuOverlay.hideOverlay();
        // Removes the consumer that the last overlay-showing bindMenuItem call stored, which may
        // belong to an earlier screen.
        VideoCastManager.getInstance().removeVideoCastConsumer(mediaRouteConsumer);
    }

    @Override
    public String getDeviceName() {
        return VideoCastManager.getInstance().getDeviceName();
    }

    /**
     * Captures the four loadMedia arguments so that loadPending can replay a load that failed for
     * lack of connection.
     */
    private class PendingCast {
        public int position;
        public MediaInfo mediaInfo;
        public String mediaId;
        public boolean autoPlay;

        public PendingCast(String id, MediaInfo info, boolean play, int startPosition) {
            mediaId = id;
            mediaInfo = info;
            autoPlay = play;
            position = startPosition;
        }
    }

}
