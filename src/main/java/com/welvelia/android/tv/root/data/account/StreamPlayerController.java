/*
 * Plays streams on a cast receiver through the provider's CastService and shows the state in a
 * CastPlaybackView. attach and attachTo move that widget into a container, detaching the local
 * VideoView and registering an engine callback; detachWidget, used by release, removes the widget
 * and clears the callback. open builds the cast query on the background executor, then starts the
 * cast on the main thread, and sends query failures to listener.onError. Transport and track calls
 * forward to the engine, and their CastException2 errors are swallowed, leaving defaults.
 */
package com.welvelia.android.tv.root.data.account;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.ad.AdMetadata;
import com.welvelia.android.tv.model.ad.AdTiming;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.background.pip.PIPService;
import com.welvelia.android.tv.root.cast.CastTokenBuilder;
import com.welvelia.android.tv.root.view.VideoPlayer;
import com.welvelia.android.tv.root.view.VideoView;
import com.welvelia.android.tv.root.view.widget.CastPlaybackView;
import com.welvelia.android.tv.service.CastService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Player that drives the service provider's CastService and shows its state in a CastPlaybackView,
 * which is added to whatever container attachTo receives.
 */
public class StreamPlayerController implements VideoPlayer {

    /**
     * Logger
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(StreamPlayerController.class);

    /**
     * App application
     */
    protected SFRTvApplication application;

    /**
     * Current player listener
     */
    protected PlayerListener listener;

    /**
     * Current playing channel
     */
    protected SFRChannel currentChannel;
    /**
     * Created once in the constructor with null attributes and moved between containers by
     * attachTo.
     */
    private CastPlaybackView castWidget;
    protected CastService engine;

    public StreamPlayerController(SFRTvApplication application) {
        this.application = application;
        this.castWidget = new CastPlaybackView(application, null);
        this.engine = application.getServiceProvider().getCastService();
    }

    /**
     * Records the channel, then shows the program and re-syncs the device and loading overlays
     * with the engine state.
     */
    protected void updateChannel(SFRChannel channel, SFREpgProgram program) {
        this.currentChannel = channel;
        if (this.castWidget != null) {
            this.castWidget.showProgram(channel, program);
            refreshControls();
        }
    }

    public void showPlaceholder() {
        this.castWidget.showLoading();
    }

    public void hidePlaceholder() {
        this.castWidget.hideLoading();
    }

    public void showCastDevice() {
        this.castWidget.showLoadingOnDevice(VideoCastManager.getInstance().getDeviceName());
    }

    public void hideCastDevice() {
        this.castWidget.showPlayingOnDevice(VideoCastManager.getInstance().getDeviceName());
    }

    /**
     * Order matters. The VideoView is detached first, then detachWidget removes the widget from
     * any old parent and clears the old callback, and only then is a new callback registered. On
     * connect the listener gets onFinished and the overlays refresh; on disconnect it gets
     * onStreamChanged(null).
     */
    public void attachTo(ViewGroup viewGroup) {
        ((VideoView) application.getServiceProvider().getPlaybackService().getPayload()).detachFromParent(viewGroup);
        detachWidget();
        engine.addCallback(new CastService.CastCallback() {
            @Override
            public void onConnected() {
                if (listener != null) {
                    listener.onFinished();
                }
                refreshControls();
            }

            @Override
            public void onDisconnected() {
                if (listener != null) {
                    listener.onStreamChanged((SFRStream) null);
                }
            }
        });
        // Keeps the widget from being added twice to the same container.
        if (this.castWidget.getParent() != viewGroup) {
            viewGroup.addView(this.castWidget);
        }
        refreshControls();
    }

    /**
     * IDLE and LOADING show "loading on device" with the placeholder; PLAY and PAUSE show "playing
     * on device" and hide the placeholder.
     */
    private void refreshControls() {
        switch (this.onHide()) {
            case IDLE:
            case LOADING:
                this.showCastDevice();
                this.showPlaceholder();
                break;
            case PLAY:
            case PAUSE:
                this.hideCastDevice();
                this.hidePlaceholder();
                break;
        }
    }

    private void detachWidget() {
        if (this.castWidget.getParent() != null) {
            ((ViewGroup) this.castWidget.getParent()).removeView(this.castWidget);
            // Passing null clears the callback. This runs only when the widget had a parent.
            engine.addCallback((CastService.CastCallback) null);
        }
    }

    @Override
    public int getDuration() {
        int result = 0;
        try {
            // The engine duration is narrowed to int; a CastException2 leaves 0.
            result = (int) engine.getDuration();
        } catch (CastService.CastException2 e) {

        }
        return result;
    }

    @Override
    public AdTiming onShow() {
        AdTiming result;
        try {
            // The timing spans 0 to the engine duration in milliseconds, or 0 to 0 if the duration
            // can't be read.
            result = new AdTiming(0L, engine.getDuration(), TimeUnit.MILLISECONDS, AdTiming.AdType.NON_LINEAR);
        } catch (CastService.CastException2 e) {
            result = new AdTiming(0L, 0L, TimeUnit.MILLISECONDS, AdTiming.AdType.NON_LINEAR);
        }
        return result;
    }

    @Override
    public SFRCommonType.VIDEO_PIXEL_QUALITY getCurrentQuality() {
        return null;
    }

    @Override
    public PlayerState onHide() {
        // The engine value is matched against MediaStatus player-state constants; any other value
        // maps to IDLE.
        switch (engine.getVolumeStep()) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                return PlayerState.PLAY;
            case MediaStatus.PLAYER_STATE_PAUSED:
                return PlayerState.PAUSE;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                return PlayerState.LOADING;
            default:
                return PlayerState.IDLE;
        }
    }

    @Override
    public AdMetadata getSubtitleTrack() {
        // An adapter read live from the engine. Audio languages go through getUrls, getMimeType
        // and addUrl; caption languages go through getKeywords, getName and setMimeType.
        return new AdMetadata() {
            @Override
            public String[] getUrls() {
                return engine.getAudioLanguages();
            }

            @Override
            public String getMimeType() {
                return engine.getSelectedAudioLanguage();
            }

            @Override
            public void addUrl(String url) {
                engine.selectAudioLanguage(url);
            }

            @Override
            public String[] getKeywords() {
                return engine.getCaptionLanguages();
            }

            @Override
            public String getName() {
                return engine.getSelectedCaptionLanguage();
            }

            @Override
            public void setMimeType(String mimeType) {
                engine.selectCaptionLanguage(mimeType);
            }
        };
    }

    @Override
    public List<SFRCommonType.VIDEO_PIXEL_QUALITY> getAvailableQualities() {
        // Quality choice is not offered: an empty list here, null for current and selected
        // quality, and setQuality does nothing.
        return new ArrayList<>();
    }

    @Override
    public SFRCommonType.VIDEO_PIXEL_QUALITY getSelectedQuality() {
        return null;
    }

    @Override
    public void setQuality(SFRCommonType.VIDEO_PIXEL_QUALITY quality) {

    }

    @Override
    public void play() {
        try {
            engine.play();
        } catch (CastService.CastException2 e) {

        }
    }

    @Override
    public void requiredPermissions() {
        try {
            // This pauses cast playback, and any CastException2 is ignored.
            engine.pause();
        } catch (CastService.CastException2 e) {

        }
    }

    @Override
    public void seek(long delta) {
        try {
            // delta goes to engine.seek unchanged.
            engine.seek(delta);
        } catch (CastService.CastException2 e) {

        }
    }

    @Override
    public void open(final SFRStream stream, final long initTimeMs) {
        // With a null or empty token nothing happens and no listener callback is made.
        if (!TextUtils.isEmpty(stream.getToken())) {

            // Runs on the main thread after observeOn. It stores the start position as the string
            // extra "POSITION_MS", tracks a play event, then starts the cast with the built URI
            // and the passport key and value for this stream.
            rx.functions.Func1<String, rx.Observable<Void>> startCast = new rx.functions.Func1<String, rx.Observable<Void>>() {
                @Override
                public rx.Observable<Void> call(String URI) {
                    stream.putExtra("POSITION_MS", Long.toString(initTimeMs));
                    application.getServiceProvider().getEventDispatcher().trackEvent(Report.builder()
                            .setType(Report.ReportType.USER_ACTION)
                            .setKey(Report.ReportKey.USER_ACTION_PLAY_STREAM)
                            .setMessage(stream.getContentType() + "/" + stream.getProtocol() + "/" + stream.getDrmType() + " chromecast").build());
                    engine.startCast(stream, URI, application.getServiceProvider().getPassportService().getStreamKey(stream),
                            application.getServiceProvider().getPassportService().getStreamValue(stream));
                    return null;
                }
            };
            // The callable runs on the background executor because of subscribeOn; observeOn then
            // moves startCast and both subscriber actions to the main thread.
            rx.Observable.fromCallable(new Callable<String>() {
                // A ServiceException from CastTokenBuilder is passed on to the error handler.
                public String call() throws Exception {
                    String entryPoint = null;
                    try {
                        entryPoint = CastTokenBuilder.buildCastQuery(application, stream, false);
                    } catch (ServiceException e) {
                        throw e;
                    }
                    return entryPoint;
                }
            }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).flatMap(startCast)
                    .subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor))
                    .subscribe(new rx.functions.Action1<Object>() {
                        public void call(Object t) {
                            onResult((Void) t);
                        }

                        // Success is a no-op; a failure to build the cast query reaches the
                        // listener's onError.
                        public void onResult(Void res) {

                        }
                    }, new rx.functions.Action1<Throwable>() {
                        public void call(Throwable t) {
                            onError(t);
                        }

                        public void onError(Throwable error) {
                            logger.error("Unable to start cast", error);
                            if (listener != null) {
                                listener.onError(stream, error instanceof Exception ? (Exception) error : new Exception(error));
                            }
                        }
                    });
        }
    }

    @Override
    public void release() {
        // Only the widget and the engine callback are removed here; no stop or pause is sent to
        // the engine.
        detachWidget();
    }

    @Override
    public void attach(ViewGroup viewContainer, PlayerListener listener) {

        // A PIP payload is switched to PIP_TO_VIEW before attaching. The listener is set after
        // attachTo, but the callback reads the field when it fires, so it sees the new listener. A
        // running PIPService is then asked to stop.
        VideoView videoView = (VideoView) application.getServiceProvider().getPlaybackService().getPayload();
        if (videoView.isPipView()) {
            videoView.setViewMode(VideoView.ViewMode.PIP_TO_VIEW);
            attachTo(viewContainer);
        } else {
            attachTo(viewContainer);
        }
        setListener(listener);
        if (PIPService.isRunning()) {
            PIPService.requestStop(application);
        }
    }

    @Override
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }
}
