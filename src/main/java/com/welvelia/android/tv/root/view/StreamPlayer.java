/*
 * Plays one stream at a time through a single static PlaybackControl that all instances share.
 * attach binds the playback service's VideoView to this instance. open cancels any pending load,
 * releases the previous player and subscribes to createPlaybackObservable. That observable opens a
 * Content through the ContentSessionManager, acquires DRM rights when needed, installs the
 * content's player and calls prepare; the player's completion callback then resumes playback and
 * emits the stream to the listener on the main thread. PlaybackState keeps the business and seek
 * state and reads position and duration from the live player, while PlaybackEventHandler turns
 * progress, size, cue and error callbacks into listener notifications.
 */
package com.welvelia.android.tv.root.view;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Surface;
import android.view.ViewGroup;

import com.google.android.exoplayer.BehindLiveWindowException;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.welvelia.android.config.Config;
import com.welvelia.android.player.PlaybackControl;
import com.welvelia.android.media.content.Content;
import com.welvelia.android.tv.exoplayer.ContentSessionManager;
import com.welvelia.android.tv.exoplayer.PlayerException;
import com.welvelia.android.tv.exoplayer.StreamUtils;
import com.welvelia.android.tv.model.ad.AdMetadata;
import com.welvelia.android.tv.model.ad.AdTiming;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRCommonType.VIDEO_PIXEL_QUALITY;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.report.PlaybackAnalytics;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.root.cast.CastTokenBuilder;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.SerializedSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Lecteur de flux, permettant d'initialiser la vue de contenu et de lancer la lecture d'un flux.
 */
public class StreamPlayer implements VideoPlayer {

    /** Lecteur en cours d'utilisation. Sera null si aucun lecteur n'est utilisé. */
    protected static PlaybackControl player;

    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(StreamPlayer.class);

    /** Accès aux services. */
    protected ConfigProvider services;

    /** L'état de lecture. */
    private PlaybackState state;

    /** Listener du lecteur. */
    protected VideoPlayer.PlayerListener listener;

    /** Flux en cours de lecture. */
    protected SFRStream stream;

    /** {@link Content} en cours de lecture. */
    protected Content content;

    /** Souscription vers la fonction de lecture. Reste non null tant que l'opération n'est pas terminée. */
    private Subscription playSubscription;

    /**
     * Indique si la qualité à envoyer au player est une qualité automatique.
     * 
     * @see #setQuality(SFRCommonType.VIDEO_PIXEL_QUALITY)
     */
    protected boolean autoQuality = true;

    final boolean enabled = true;

    /** Gestion de la qualité vidéo sélectionnée. */
    QualityHolder quality;

    /** La position à laquelle il faut se positionner une fois le lecteur lancé. */
    private long seekPositionMs = -1;

    /** Callback recevant les changements de la surface. */
    private SurfaceListener surfaceCallback;

    /** Référence statique sur un stream subject de lecture. */
    private static final SerializedSubject<SFRStream,SFRStream> streamSubject =
        new SerializedSubject<SFRStream,SFRStream>(rx.subjects.PublishSubject.<SFRStream>create());
    /*
     * Initialisation du stream subject.
     */
    static {
        streamSubject.subscribeOn(Schedulers.from(Executors2.backgroundExecutor));
    }

    /**
     * Crée une instance de lecteur de média.
     * 
     * @param services Accès aux services.
     */
    public StreamPlayer(final ConfigProvider services) {
        this.services = services;
        this.state = new PlaybackState();
        this.quality = new QualityHolder();
        // Only size changes are forwarded here; the Surface itself reaches the player through the
        // VideoSurfaceListener that attachSurface installs on the view.
        this.surfaceCallback = new SurfaceListener() {
            @Override
            public void onSurfaceSizeChanged(final int width, final int height) {
                // Delegates to the outer onSurfaceSizeChanged, which notifies the listener,
                // applies a pending seek and restores the stream's stored track preferences.
                StreamPlayer.this.onSurfaceSizeChanged(width, height);
            }
            @Override
            public void onSurfaceAvailable() {
                // Do nothing
            }
            @Override
            public void onSurfaceDestroyed() {
                // Do nothing
            }
        };
    }

    @Override
    public void attach(final ViewGroup view, final PlayerListener listener) {
        // The playback service's payload is the shared VideoView. In picture-in-picture mode the
        // shared player is stopped and the view is switched back before the surface is attached to
        // the new container.
        VideoView vw = (VideoView) services.getServiceProvider().getPlaybackService().getPayload();
        if (vw.isPipView()) {
            if (player != null) {
                player.stop();
            }
            vw.setViewMode(VideoView.ViewMode.PIP_TO_VIEW);
            attachSurface(view);
        } else {
            attachSurface(view);
        }
        // Store the new listener
        setListener(listener);
        // Whatever the service reports as playing is stopped after the new listener is stored.
        if (services.getServiceProvider().getPlaybackService().isPlaying()) {
            services.getServiceProvider().getPlaybackService().stop();
        }
    }

    /**
     * Attaches the shared VideoView to the given container and registers this instance as its
     * player. Surface hand-offs from the view then reach the static player, and size changes reach
     * surfaceCallback.
     */
    public void attachSurface(final ViewGroup view) {
        VideoView vw = (VideoView) services.getServiceProvider().getPlaybackService().getPayload();
        vw.attachTo(view);
        vw.setPlayer(this);
        vw.setSurfaceListener(new VideoView.VideoSurfaceListener() {
            @Override
            public void onSurface(final Surface surface) {
                // A surface delivered before open has installed a player is ignored, because
                // player is still null at that point.
                if (player != null) {
                    player.setSurface(surface);
                }
            }
            @Override
            public void onSurfaceChanged(final boolean active) {
                // When the view reports its surface as active again, the current player is
                // released. A later open therefore has to build a new one.
                if (active) {
                    releasePlayer();
                }
            }
        });
        vw.setSizeListener(surfaceCallback);
    }

    @Override
    public void setListener(final PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Appelé après le dimensionnement de la {@link Surface}.
     */
    private void onSurfaceSizeChanged(final int width, final int height) {
        // The listener call is posted through an AsyncTask, so onVideoSizeChanged runs in
        // onPostExecute on the UI thread rather than on the thread of the size callback.
        if (listener != null) {
            new UiEventTask(UiEvent.SURFACE_SIZE_CHANGED, width, height).executeOnExecutor(
                Executors2.defaultExecutor, new Void[0]);
        }
        // Si un seek à été demandé pendant l'initialisation, il faut le préparer
        if (seekPositionMs > 0) {
            // Applies a position that the completion callback stored before the video size was
            // known, then resets it to -1 so it runs only once. Only positive positions are ever
            // stored, so 0 never triggers a seek.
            this.seek(seekPositionMs);
            seekPositionMs = -1;
        }
        // Piste audio préférée
        String language =
            services.getServiceProvider().getPassportService().getStreamKey(stream);
        // The passport service's key for the current stream is handed to a fresh track adapter as
        // a URL. Null or empty values are skipped.
        if (!TextUtils.isEmpty(language)) {
            this.getSubtitleTrack().addUrl(language);
        }
        // Sous-titres préférés
        String subtitleType =
            services.getServiceProvider().getPassportService().getStreamValue(stream);
        // The stored stream value, when present, becomes the MIME type of another adapter, because
        // getSubtitleTrack creates a new adapter on each call.
        if (!TextUtils.isEmpty(subtitleType)) {
            this.getSubtitleTrack().setMimeType(subtitleType);
        }
    }

    /**
     * Joue le flux passé en paramètre. Retourne l'observable.
     * 
     * @param toStream un flux à jouer
     * @param position Position de lecture à laquelle il faudra se placer (ms).
     * @return Observable de lecture.
     */
    public Observable<SFRStream> createPlaybackObservable(final SFRStream toStream,
        final long position) {
        // Nothing runs until subscription. open subscribes on Executors2.serialExecutor, so
        // content opening, the license check and player setup happen off the main thread, and
        // every stage re-checks isUnsubscribed so a superseded request stops early.
        return Observable.create(new Observable.OnSubscribe<SFRStream>() {
            @Override
            public void call(final Subscriber<? super SFRStream> subscriber) {
                // Loading block
                if (!subscriber.isUnsubscribed()) {
                    // STARTING is set before the DRM work, and canSeek accepts it, so seeks made
                    // during loading are not rejected.
                    state.setState(PlayerState.STARTING);
                    // Gestion du Live rewind
                    switch (toStream.getContentType()) {
                        case LIVE_RESTART:
                            Config.liveRestart = true;
                            break;
                        default:
                            Config.liveRestart = false;
                            break;
                    }
                    // Requête de session DRM
                    final ContentSessionManager csm = (ContentSessionManager) services.getServiceProvider()
                        .getPlaybackService().getCurrentItem();
                    // The playback service's current item acts as the session manager. If
                    // openContent fails, the observable ends with an unknown-code ServiceException
                    // and none of the shared fields change.
                    Content requestedContent = null;
                    try {
                        // Automatic quality is restored for each new stream, so a manual choice
                        // made on a previous stream does not carry into getAvailableQualities or
                        // setQuality.
                        autoQuality = true;
                        requestedContent = csm.openContent(toStream);
                    } catch (final PlayerException e) {
                        subscriber.onError(new ServiceException(ServiceException.unknown,
                            "playStreamObservable(...).OnSubscribe.call({}) - Unable to create Content", e));
                        return;
                    }
                    // Vérifie qu'on n'est pas désabonné
                    if (!subscriber.isUnsubscribed()) {
                        // Rights are only checked for playable content; other content goes
                        // straight to player setup.
                        if (requestedContent.isPlayable()) {
                            // Acquisition des droits si nécessaire
                            try {
                                // Rights are requested when the license has no expiry date or when
                                // the date is not in the future. For example, an expiry one second
                                // in the past triggers acquireRights with a cast query built for
                                // this stream.
                                final Date bufferedDate = csm.getLicenseExpiry(requestedContent);
                                if (bufferedDate == null || !DateUtils.isInFuture(bufferedDate.getTime())) {
                                    // Envoi de la requête d'ajout de licence
                                    csm.acquireRights(requestedContent,
                                            CastTokenBuilder.buildCastQuery(services, toStream, false));
                                }
                            } catch (final PlayerException e) {
                                // Device-limit errors are split by offer kind: a MOBILE offer gets
                                // the mobile code and every other kind gets the fixed-line code,
                                // each ending the observable.
                                switch (e.getType()) {
                                    case MAX_DEVICE_ERROR:
                                        if (toStream != null
                                                && toStream.getOfferType() == ServiceInfo2.Kind.MOBILE) {
                                            subscriber.onError(new ServiceException(
                                                ServiceException.userHas5DevicesMobile,
                                                "playStreamSync(...) - Too much devices connected on the mobile account"));
                                            return;
                                        } else {
                                            subscriber.onError(new ServiceException(
                                                ServiceException.userHas5DevicesFixe,
                                                "playStreamSync(...) - Too much devices connected on the fixe account"));
                                            return;
                                        }
                                    case CONTENT_NOT_SUPPORTED:
                                        subscriber.onError(new ServiceException(
                                            ServiceException.contentNotSupported,
                                            "playStreamSync(...) - Content is not supported", e));
                                        return;
                                    // A refusal to acquire rights on non-DRM content is ignored,
                                    // and setup continues.
                                    case UNABLE_TO_ACQUIRE_ON_A_NOT_DRM_CONTENT:
                                        // Rien à faire si le contenu n'est pas drm
                                        break;
                                    // Any other acquisition failure is reported to the subscriber
                                    // as expired DRM rights.
                                    default:
                                        subscriber
                                            .onError(new ServiceException(
                                                ServiceException.drmRightsExpired,
                                                "playStreamSync(...) - Right acquisition Error - No rights available",
                                                e));
                                        break;
                                }
                            } catch (final ServiceException se) {
                                subscriber.onError(se);
                            }
                        }
                        // The last check before the shared fields are touched, repeated inside the
                        // lock below because open may have cancelled this request in between.
                        if (!subscriber.isUnsubscribed()) {
                            // Initialise les variables du lecteur avec le contenu et le flux
                            // demandé
                            final PlaybackControl loadedPlayer;
                            // The content, stream and static player are swapped under the same
                            // class lock that open holds while it cancels and releases. An
                            // unsubscribed request therefore cannot install its player after a
                            // newer open has released the old one.
                            synchronized (StreamPlayer.class) {
                            if (subscriber.isUnsubscribed()) {
                                return;
                            }
                            content = requestedContent;
                            stream = toStream;
                            // Récupération du player standard
                            player = content.getDrmSession();
                            // A local copy keeps the listener setup below on this request's player
                            // even if another thread later replaces the static field.
                            loadedPlayer = player;
                            }

                            // Initialise les listeners avec le flux demandé
                            if (!subscriber.isUnsubscribed()) {
                                // Readiness comes through the completion listener. Only there is
                                // playback resumed and the stream emitted, so the subscriber sees
                                // onNext after the player has been started.
                                loadedPlayer.setCompletionListener(new PlaybackControl.CompletionListener() {
                                    @Override
                                    public void onCompleted(final PlaybackControl playback) {
                                        // If the shared player has been released since setup, the
                                        // state becomes ABORDING and the observable neither emits
                                        // nor completes.
                                        if (player != null) {
                                            VideoView vw = (VideoView) services.getServiceProvider()
                                                .getPlaybackService().getPayload();
                                            vw.refreshSurface();
                                            state.setState(PlayerState.PLAYING);
                                            // The start position is kept rather than applied, and
                                            // onSurfaceSizeChanged performs the seek once the
                                            // video size is known. For example, opening at 90000
                                            // ms keeps 90000 until the first size callback.
                                            if (position > 0) {
                                                // La position sera appliquée lors du
                                                // dimensionnement de la surface
                                                seekPositionMs = position;
                                            }
                                            // Démarrage de la lecture
                                            playback.resume();
                                            // Envoi de la notification de début de lecture
                                            PlaybackAnalytics
                                                .startSession(
                                                    PlaybackAnalytics.PlayerType.EXO,
                                                    services.getServiceProvider().getService(AppContext.class)
                                                        .getApplication(),
                                                    services.getServiceProvider().getEventDispatcher(), toStream
                                                );
                                            // Envoi du flux lu et fin de l'observable.
                                            subscriber.onNext(toStream);
                                            subscriber.onCompleted();
                                        } else {
                                            state.setState(PlayerState.ABORDING);
                                        }
                                    }
                                });
                                // Constructing the handler also registers it on this player as the
                                // progress, prepare, prepared, size, cue and source listener.
                                final PlaybackEventHandler handler = createEventHandler(toStream, loadedPlayer);
                                // Both error callbacks complete the observable without an onNext,
                                // so open's completion action clears playSubscription. Only the
                                // handler's logic decides what the UI listener hears.
                                loadedPlayer.setErrorListener(new PlaybackControl.ErrorListener() {
                                    @Override
                                    public boolean onRecoverableError(final PlaybackControl playback,
                                        final PlaybackControl.PlaybackException e) {
                                        // Complete not working on error case
                                        subscriber.onCompleted();
                                        return handler.onRecoverableError(playback, e);
                                    }
                                    @Override
                                    public void onLoadError(final int what, final IOException extra) {
                                        // Complete not working on error case
                                        subscriber.onCompleted();
                                        handler.onLoadError(what, extra);
                                    }
                                });
                                // Request player buffer filling
                                loadedPlayer.prepare();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * For LIVE_RESTART the relative position is shifted by the program start timestamp extra. For
     * example, 60000 ms into a program starting at 1000000 gives 1060000. A missing or non-numeric
     * extra makes parseLong throw before anything is cancelled.
     */
    @Override
    public void open(final SFRStream stream, long position) {
        switch (stream.getContentType()) {
            case LIVE_RESTART:
                // Calcul de la position à rejoindre sur le live
                position =
                    position
                        + Long.parseLong(stream.getExtra("PROGRAM_START_TIMESTAMP_MS"));
                break;
            default:
                // Rien à faire
                break;
        }
        // SHOW_PROGRESS ends in listener.onStart, dispatched from the task's onPostExecute.
        if (listener != null) {
            new UiEventTask(UiEvent.SHOW_PROGRESS).executeOnExecutor(Executors2.defaultExecutor,
                new Void[0]);
        }
        // Annulation de la lecture en cours
        synchronized (StreamPlayer.class) {
        // Cancellation and release share the class lock with player installation in the
        // observable, so the previous request cannot publish its player after this block.
        if (playSubscription != null && !playSubscription.isUnsubscribed()) {
            playSubscription.unsubscribe();
        }
        // Lancement de la lecture sur le prochain stream
        releasePlayer(); // Arret du player précédent
        }
        // releasePlayer has just marked the service inactive for this instance; it is marked
        // active again before loading starts.
        services.getServiceProvider().getPlaybackService().setStateWithPayload(true, this);
        // Loading runs on the serial executor, and results are observed on the main thread. The
        // subscription is kept so that a later open or release can cancel it.
        playSubscription = createPlaybackObservable(stream, position)
            // Sur un thread de série
            .subscribeOn(Schedulers.from(Executors2.serialExecutor))
            .doOnSubscribe(new Action0() {
                @Override
                public void call() {
                    // Do nothing
                }
            })
            // Sur le thread Android
            .observeOn(AndroidSchedulers.mainThread())
            // Démarrer et montrer la lecture du stream
            .subscribe(new Action1<SFRStream>() {
                // Called once per successful request, after the completion callback has resumed
                // playback.
                @Override
                public void call(final SFRStream loaded) {
                    // On notifie que le flux a été lu!
                    if (listener != null) {
                        listener.onStreamChanged(loaded);
                    }
                }
            }, new Action1<Throwable>() {
                // Any failure that is not a ServiceException is wrapped with the unknown code. The
                // listener therefore always receives a ServiceException, attributed to the stream
                // passed to open.
                @Override
                public void call(final Throwable error) {
                    // Reset the subscription value
                    playSubscription = null;

                    // Tenter une gestion générique d'erreur
                    if (listener != null) {
                        listener
                            .onError(
                                stream,
                                error instanceof ServiceException ? (ServiceException) error : new ServiceException(
                                    ServiceException.unknown, error));
                    }
                }
            }, new Action0() {
                // Completion also clears the stored subscription, including the early completion
                // that the observable's error listener triggers.
                @Override
                public void call() {
                    // Reset the subscription value
                    playSubscription = null;
                }
            });
    }

    /**
     * The business state becomes PLAYING first. The player is resumed only when it is not already
     * playing, since isPrepared simply reads player.isPlaying().
     */
    @Override
    public void play() {
        state.setState(PlayerState.PLAYING);

        // If not prepared
        if (!state.isPrepared() && player != null) {
            player.resume();
            PlaybackAnalytics.setPaused(PlaybackAnalytics.PlayerType.EXO, stream, false);
        }
    }

    /**
     * Sets PAUSING and pauses the shared player only while it reports playing, then records the
     * pause in analytics for the current stream.
     */
    @Override
    public void requiredPermissions() {
        state.setState(PlayerState.PAUSING);

        if (state.isPrepared()) {
            player.pause();
            PlaybackAnalytics.setPaused(PlaybackAnalytics.PlayerType.EXO, stream, true);
        }
    }

    /**
     * Maps the internal state onto the coarse VideoPlayer state. In playing or seek states the
     * live player decides between PLAY, LOADING while buffering, and PAUSE; every state not
     * listed, such as STARTING or the DRM states, reads as LOADING.
     */
    @Override
    public VideoPlayer.PlayerState onHide() {
        switch (state.getState()) {
            case SEEK_COMPLETED:
            case PLAYING:
            case SEEKING:
                if (player != null && player.isPlaying()) {
                    return VideoPlayer.PlayerState.PLAY;
                } else if (player != null
                    && player.getState() == PlaybackControl.PlayerState.BUFFERING) {
                    return VideoPlayer.PlayerState.LOADING;
                } else {
                    return VideoPlayer.PlayerState.PAUSE;
                }
            case PAUSING:
                return VideoPlayer.PlayerState.PAUSE;

            case IDLE:
            case STOPPING:
                return VideoPlayer.PlayerState.IDLE;

            default:
                return VideoPlayer.PlayerState.LOADING;
        }
    }

    /**
     * Seeks only when canSeek holds and the target lies before the end. For LIVE_RESTART positions
     * are absolute, so the end is the duration plus the program start; for example, start 1000000
     * and duration 3600000 accept targets below 4600000.
     */
    @Override
    public void seek(final long ms) {
        boolean okForSeek = false;
        if (state.canSeek()) {
            switch (stream.getContentType()) {
                case LIVE_RESTART:
                    okForSeek =
                        ms < getDuration()
                            + Long.parseLong(stream
                                .getExtra("PROGRAM_START_TIMESTAMP_MS"));
                    break;
                default:
                    okForSeek = ms < getDuration();
                    break;
            }

            if (okForSeek) {
                long bufferPos = state.getPosition();
                // Targets closer than 4 seconds to the current position are ignored. From 10000, a
                // seek to 13000 does nothing but 14000 proceeds. The seek state records origin and
                // target before seekTo is called.
                if (Math.abs(ms - bufferPos) >= 4 * 1000 && player != null) {
                    state.startSeek(bufferPos, ms);
                    player.seekTo(ms);
                }
            } else if (getDuration() == -1) {
                // Rien à faire
            }
        }
    }

    /**
     * For LIVE_RESTART the duration is the program length plus both margins from the stream
     * extras. For example, start 0, end 3600000 and margins 300000 and 600000 give 4500000, and
     * any unparsable extra leaves -1. Other streams use PlaybackState, which reads the player's
     * buffered position.
     */
    @Override
    public int getDuration() {
        int duration = -1;
        if (stream != null && stream.getContentType() == SFRStream.ContentType.LIVE_RESTART) {
            // Durée de la vidéo catch up
            try {
                final long start =
                    Long.parseLong(stream.getExtra("PROGRAM_START_TIMESTAMP_MS"));
                final long end =
                    Long.parseLong(stream.getExtra("PROGRAM_END_TIMESTAMP_MS"));
                final long marginStart =
                    Long.parseLong(stream.getExtra("MARGIN_START_MS"));
                final long marginEnd = Long.parseLong(stream.getExtra("MARGIN_END_MS"));

                duration = (int) (end - start + marginStart + marginEnd);
            } catch (final NumberFormatException nfe) {
                // On retourne une valeur par défaut
            }
        } else {
            // Durée de la vidéo standard
            duration = state.getDuration();
        }
        return duration;
    }

    /**
     * Builds ad timing at the current player position. LIVE_RESTART uses linear ads anchored on
     * the program start timestamp; any other type, or no stream at all, uses non-linear ads from
     * 0.
     */
    @Override
    public AdTiming onShow() {
        AdTiming.AdType adType = AdTiming.AdType.NON_LINEAR;
        long programStartTime = 0;
        if (stream != null) {
            switch (stream.getContentType()) {
                case LIVE_RESTART:
                    adType = AdTiming.AdType.LINEAR;
                    programStartTime =
                        Long.parseLong(stream.getExtra("PROGRAM_START_TIMESTAMP_MS"));
                    break;
                default:
                    adType = AdTiming.AdType.NON_LINEAR;
                    break;
            }
        }

        return new AdTiming(programStartTime, state.getPosition(), TimeUnit.MILLISECONDS, adType);
    }

    public SFRStream getStream() {
        return stream;
    }

    /**
     * The quality is derived from the bitrate of the player's current format. It is null when
     * there is no player or no format yet.
     */
    @Override
    public VIDEO_PIXEL_QUALITY getCurrentQuality() {
        if (player == null || player.getFormat() == null) {
            return null;
        } else {
            int bitrate = player.getFormat().bitrate;
            return VIDEO_PIXEL_QUALITY.fromBitrate(bitrate);
        }

    }

    /**
     * Bitrates are read from the current content through StreamUtils, with the autoQuality flag,
     * and only while a player exists.
     */
    @Override
    public List<VIDEO_PIXEL_QUALITY> getAvailableQualities() {
        ArrayList<VIDEO_PIXEL_QUALITY> qualities = null;

        // Extraction des qualités disponibles... Sauf si player est à null
        if (player != null) {
            Integer[] bitrates =
                StreamUtils
                    .getAvailableBitrates(
                        services.getServiceProvider().getService(AppContext.class).getApplication(), content, 0,
                        autoQuality);
            if (bitrates != null) {
                qualities = VIDEO_PIXEL_QUALITY.fromBitrates(bitrates);
            }
        }

        // Liste par défaut avec 3 éléments si aucune qualité n'est disponible
        ArrayList<VIDEO_PIXEL_QUALITY> availableQualities = new ArrayList<VIDEO_PIXEL_QUALITY>();
        // With no player or no bitrates, a fixed list of 360p, 404p and 720p is used instead.
        if (qualities == null || qualities.size() < 1) {
            availableQualities.add(VIDEO_PIXEL_QUALITY._360p);
            availableQualities.add(VIDEO_PIXEL_QUALITY._404p);
            availableQualities.add(VIDEO_PIXEL_QUALITY._720p);
        } else {
            availableQualities = qualities;
        }

        // Filtrage selon le type de contenu en cours de lecture
        ArrayList<VIDEO_PIXEL_QUALITY> linQualities = new ArrayList<VIDEO_PIXEL_QUALITY>();
        SFRStream.ContentType streamType = null;
        if (this.stream != null) {
            streamType = this.stream.getContentType();
        }
        // isAllowed receives each candidate, the content type and the whole candidate list; the
        // type is null when no stream has been loaded.
        for (VIDEO_PIXEL_QUALITY qual : availableQualities) {
            if (VIDEO_PIXEL_QUALITY.isAllowed(qual, streamType, availableQualities)) {
                linQualities.add(qual);
            }
        }

        // After sorting by bitrate, _auto is appended last, so the returned list is never empty.
        ArrayList<VIDEO_PIXEL_QUALITY> items = VIDEO_PIXEL_QUALITY.sortByBitrate(linQualities);

        // Ajout du cran Auto en fin de liste
        items.add(VIDEO_PIXEL_QUALITY._auto);

        return items;
    }

    /**
     * The player's selected track takes precedence over the held quality: an adaptive track reads
     * as _auto, and a fixed track maps from its bitrate. Without a player or a track,
     * QualityHolder's value or its network default is returned.
     */
    @Override
    public VIDEO_PIXEL_QUALITY getSelectedQuality() {
        VIDEO_PIXEL_QUALITY selQuality = quality.getSelected();

        if (player != null) {
            Content.VideoTrackInfo selTrack = player.getSelectedTrack();

            if (selTrack != null) {
                if (selTrack.isAdaptive()) {
                    selQuality = VIDEO_PIXEL_QUALITY._auto;
                } else {
                    selQuality = VIDEO_PIXEL_QUALITY.fromBitrate(selTrack.getVideoQuality().getBitrate());
                }
            }

        }
        return selQuality;
    }

    /**
     * A new adapter is built over the current content and player on every call, so adapters from
     * earlier calls do not follow later player changes.
     */
    @Override
    public AdMetadata getSubtitleTrack() {
        return new StreamUtils.TrackSelectionAdapter(content, player);
    }

    /**
     * The requested quality is recorded before it is applied, so getSelectedQuality can return it
     * even when no player exists.
     */
    @Override
    public void setQuality(final VIDEO_PIXEL_QUALITY optQuality) {
        quality.setSelected(optQuality);

        if (player != null) {
            // StreamUtils chooses the rendition from the player, the quality, the content type and
            // autoQuality. A restricted request falls back to the rendition carried by the
            // exception.
            try {
                // Application
                player.setSelectedTrack(
                    StreamUtils
                        .selectRendition(
                            services.getServiceProvider().getService(AppContext.class).getApplication(), player,
                            optQuality, (stream != null ? stream.getContentType() : null), autoQuality));

            } catch (final StreamUtils.RenditionRestrictedException e) {
                // On selectionne la qualité de repli
                player.setSelectedTrack(e.getRendition());

            } catch (final StreamUtils.NoRenditionException noe) {
                // When no rendition matches but one is supplied, it is applied and the held
                // quality is replaced by the error quality. When none is supplied, the player
                // keeps its current track.
                if (noe.getRendition() != null) {
                    player.setSelectedTrack(noe.getRendition());

                    // Enregistrement de la meilleure qualité autorisée
                    quality.setBestAllowed(noe.getErrorQuality());
                }
            }
        }
    }

    /**
     * The listener is cleared first so that no UI event is dispatched during teardown; pending
     * UiEventTasks see null and skip. Loading is then cancelled, the player released and the size
     * listener removed from the view.
     */
    @Override
    public void release() {
        // Deregistering the listener
        this.listener = null;

        // Release the player
        state.setState(PlayerState.STOPPING);
        if (playSubscription != null) {
            playSubscription.unsubscribe();
        }
        releasePlayer();
        releaseVideoSurface();
    }

    /**
     * Both branches end the analytics stream, stop and release the shared player, and set IDLE
     * before nulling the field. An IllegalStateException leaves player set. The playback service
     * is then marked inactive for this instance.
     */
    private void releasePlayer() {
        if (player != null) {
            try {
                if (player.isPlaying()
                    || player.getState() == PlaybackControl.PlayerState.BUFFERING
                    || player.getState() == PlaybackControl.PlayerState.PREPARING) {
                    // Arrêt du player avec des infos de notification
                    PlaybackAnalytics.endStream(
                        PlaybackAnalytics.PlayerType.EXO,
                        services.getServiceProvider().getService(AppContext.class).getApplication(),
                        services.getServiceProvider().getEventDispatcher(), stream);
                    // Arrêt du player
                    player.stop();
                    player.release();
                    state.setState(PlayerState.IDLE);
                    player = null;
                } else {
                    // Arrêt du player avec des infos de notification
                    PlaybackAnalytics.endStream(
                        PlaybackAnalytics.PlayerType.EXO,
                        services.getServiceProvider().getService(AppContext.class).getApplication(),
                        services.getServiceProvider().getEventDispatcher(), stream);
                    // Arrêt du player
                    player.stop();
                    player.release();
                    state.setState(PlayerState.IDLE);
                    player = null;
                }
            } catch (IllegalStateException ise) {
                // Nothing to do
            }
        }
        // Detach the player from the video manager
        services.getServiceProvider().getPlaybackService().setStateWithPayload(false, this);
    }

    /**
     * Removes the view's size listener, so surfaceCallback stops receiving size changes after
     * release.
     */
    private void releaseVideoSurface() {
        VideoView vw = (VideoView) services.getServiceProvider().getPlaybackService().getPayload();
        vw.clearSizeListener();
    }

    /**
     * Creating the handler registers it on the given player, so it must be built only after that
     * player has been installed.
     */
    private PlaybackEventHandler createEventHandler(final SFRStream stream, final PlaybackControl playback) {
        return new PlaybackEventHandler(stream, playback);
    }

    /**
     * Liste des opération possible lors d'un changement d'événéments.
     * 
     */
    enum UiEvent {
        /** Redimensionnement de la fenêtre de contenu. */
        SURFACE_SIZE_CHANGED,
        /** Affichage du loader. */
        SHOW_PROGRESS,
        /** Cacher le loader. */
        HIDE_PROGRESS;
    };

    /**
     * Modèle d'actions sur l'UI
     * 
     */
    class UiEventTask extends AsyncTask<Void,Void,Void> {

        /** Evénement à traiter. */
        private UiEvent event;

        /** Largeur (optionnel). */
        private int width;

        /** Hauteur (optionnel). */
        private int height;

        /**
         * Crée une tache d'exécution.
         * 
         * @param event Evénement à traiter.
         */
        public UiEventTask(final UiEvent event) {
            this.event = event;
        }

        /**
         * Crée une tache d'exécution.
         * 
         * @param event Evénement à traiter.
         * @param width Largeur de la vue.
         * @param height Hauteur de la vue.
         */
        public UiEventTask(final UiEvent event, final int width, final int height) {
            if (event != UiEvent.SURFACE_SIZE_CHANGED) {
                // Rien à faire
            }
            this.event = event;
            this.width = width;
            this.height = height;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // compute does no work and returns null, so the task exists only to run dispatchResult
            // in onPostExecute.
            return this.compute(params);
        }

        @Override
        protected void onPostExecute(final Void result) {
            this.dispatchResult(result);
        }

        /**
         * Exécute la tache.
         */
        protected Void compute(final Void... params) {
            return null;
        }

        /**
         * Notifie le résultat de l'opération au {@link VideoPlayer.PlayerListener}.
         */
        protected void dispatchResult(final Void result) {
            // The listener is read at dispatch time, so events queued before release are dropped
            // once release has cleared it.
            if (listener != null) {
                switch (event) {
                    case SURFACE_SIZE_CHANGED:
                        listener.onVideoSizeChanged(width, height);
                        break;
                    case SHOW_PROGRESS:
                        listener.onStart();
                        break;
                    case HIDE_PROGRESS:
                        listener.onFinished();
                        break;
                    default:
                        // Ne rien faire...
                        break;
                }
            }
        }
    }

    /**
     * Etats gérés par le lecteur.
     */
    public enum PlayerState {
        /** Service inactif. */
        IDLE,

        PREREQUISITE,

        /** Init DRM. */
        DRM_INITIALIZATION,

        /** Init DRM, étape d'activation de la session DRM. */
        DRM_ACTIVATION,

        /** Init DRM, étape d'acquisition de la licence. */
        DRM_LICENCE_ACQUISITION,

        /** Erreur DRM. */
        DRM_FAILURE,

        /** Démarrage de la lecture. */
        STARTING,

        SWITCHING_CLOSING,

        SWITCHING_PLAYING,

        MEDIA_PLAYER_PREPARING,

        MEDIA_PLAYER_PREPARING_FAILURE,

        MEDIA_PLAYER_PREPARED,

        MEDIA_PLAYER_START,

        UPnP_STARTING,

        UPnP_RENDERING,

        /** Lecture en cours. */
        PLAYING,

        /** Lecture en pause. */
        PAUSING,

        /** Seek en cours. */
        SEEKING,

        /** Seek terminé. */
        SEEK_COMPLETED,

        /** Changement de bearer/réseau en cours. */
        BEARER_SWITCHING,

        /** Arrêt du service en cours. */
        STOPPING,

        /** Annulation du service. */
        ABORDING,
    };

    /**
     * Seek phases tracked by PlaybackState. DONE switches to SEEK_COMPLETED and resets straight to
     * NONE, so DONE is never the stored value.
     */
    protected enum SeekState {
        NONE, SEEKING, WAITING_FOR_DISPATCH, DONE;
    }

    /**
     * Holds the business state under its own monitor. Position and duration are read live from the
     * static player, so both are -1 whenever no player is installed.
     */
    public class PlaybackState {

        /** L'état "métier". */
        protected PlayerState state;

        /** L'état du seek. */
        protected SeekState seekState;

        /** La position avant le seek. */
        protected long seekStartPosition;

        /** La position visée par le seek. */
        protected long seekPosition;

        /**
         * Constructeur.
         */
        public PlaybackState() {
            // Valeurs par défauts retournés en cas d'erreur avec le playback
            state = PlayerState.IDLE;

            // Seek init with default values
            seekState = SeekState.NONE;
            // -1 marks that no seek is in progress. Both positions return to -1 whenever the seek
            // state is reset to NONE.
            seekStartPosition = -1;
            seekPosition = -1;
        }

        /**
         * @return Durée de la vidéo (ms), -1 si indisponible.
         */
        public int getDuration() {
            // Duration here is the player's buffered position, truncated to int.
            int duration = -1;
            if (player != null) {
                duration = (int) player.getBufferedPosition();
            }
            return duration;
        }

        /**
         * @return Position de lecture (ms), -1 si indisponible.
         */
        public long getPosition() {
            long position = -1;
            if (player != null) {
                position = player.getCurrentPosition();
            }
            return position;
        }

        /**
         * @return true si un déplacement dans la lecture est possible, false sinon.
         */
        public boolean canSeek() {
            // Seeking is allowed while the player plays, or in the PLAYING or STARTING business
            // state, so a seek issued during loading passes this check.
            return this.isPrepared() || this.isInState(PlayerState.PLAYING) || this.isInState(PlayerState.STARTING);
        }

        /**
         * @return true si le media est en cours de lecture, false sinon.
         */
        public boolean isPrepared() {
            // True only while the player reports isPlaying, not merely once it has been prepared.
            boolean buffered = false;
            if (player != null) {
                buffered = player.isPlaying();
            }
            return buffered;
        }

        /**
         * @return true si l'état en cours de lecture fait parti de la liste, false sinon.
         */
        public synchronized boolean isInState(PlayerState... states) {
            // The state is read once, so every comparison uses one snapshot. Calling with no
            // arguments returns false.
            boolean found = false;
            PlayerState currentState = state;
            for (PlayerState possibleState : states) {
                if (possibleState == currentState) {
                    found = true;
                    break;
                }
            }
            return found;
        }

        /**
         * @return L'état du lecteur.
         */
        public synchronized PlayerState getState() {
            return state;
        }

        public synchronized void setState(PlayerState state) {
            if (this.state != state) {
                new Thread("fireOnStateChanged_" + state.name()) {
                    @Override
                    public void run() {
                        // Do nothing
                    }
                }.start();
            }

            this.state = state;
        }

        /**
         * SEEKING and DONE also update the business state. DONE recurses into NONE, which resets
         * both positions to -1.
         */
        protected void setSeekState(SeekState newSeekState) {
            switch (newSeekState) {
                case WAITING_FOR_DISPATCH:
                    seekState = SeekState.WAITING_FOR_DISPATCH;
                    break;
                case SEEKING:
                    setState(PlayerState.SEEKING);
                    seekState = SeekState.SEEKING;
                    break;
                case DONE:
                    setState(PlayerState.SEEK_COMPLETED);
                    // Reinitialize the seek
                    setSeekState(SeekState.NONE);
                    break;
                case NONE:
                    seekStartPosition = -1;
                    seekPosition = -1;
                    seekState = SeekState.NONE;
                    break;
                default:
                    break;
            }
        }

        /**
         * Starts the seek
         * 
         * @param startFrom Start from position
         * @param to Seek to position
         */
        public void startSeek(long startFrom, long to) {
            // seek calls this just before player.seekTo. The SEEKING transition it triggers also
            // sets the business state to SEEKING.
            seekStartPosition = startFrom;
            seekPosition = to;
            setSeekState(SeekState.SEEKING);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            return sb.toString();
        }

        /**
         * At 100 percent the startup time is reported and the loader hidden. Any other value adds
         * to the buffering time and shows the loader again.
         */
        public void onBufferingUpdate(final PlaybackControl source, final int percentLoaded) {
            if (percentLoaded == 100) {
                PlaybackAnalytics.reportStartupTime(
                    PlaybackAnalytics.PlayerType.EXO,
                    services.getServiceProvider().getService(AppContext.class).getApplication(),
                    services.getServiceProvider().getEventDispatcher(), stream);
                if (listener != null) {
                    new UiEventTask(UiEvent.HIDE_PROGRESS).executeOnExecutor(
                        Executors2.defaultExecutor, new Void[0]);
                }
            } else {
                PlaybackAnalytics.updateBufferingTime(PlaybackAnalytics.PlayerType.EXO, stream);
                if (listener != null) {
                    new UiEventTask(UiEvent.SHOW_PROGRESS).executeOnExecutor(
                        Executors2.defaultExecutor, new Void[0]);
                }
            }
        }
    }

    /**
     * Reçoit les événements du player pour un flux donné.
     * 
     */
    private class PlaybackEventHandler implements PlaybackControl.ProgressListener,
        PlaybackControl.PrepareListener, PlaybackControl.ErrorListener,
        PlaybackControl.PreparedListener, PlaybackControl.SourceListener,
        PlaybackControl.CueListener, PlaybackControl.VideoSizeListener {

        /** Last state code. */
        protected int lastState;

        /** Le compte des erreurs. */
        private int errorCount = 0;

        /**
         * Time of the previous progress callback, used to let a repeated identical percentage
         * through only after 1000 ms.
         */
        private long lastEventTime = 0L;

        /**
         * The stream this handler was built for, used when reporting listener errors. Analytics
         * calls use the outer player's current stream.
         */
        private SFRStream stream;

        /**
         * Constructeur.
         */
        private PlaybackEventHandler(final SFRStream stream, final PlaybackControl player) {
            // Registers for every callback except errors; createPlaybackObservable installs its
            // own error listener and forwards those errors here.
            this.stream = stream;
            player.setProgressListener((PlaybackControl.ProgressListener) this);
            player.setPrepareListener((PlaybackControl.PrepareListener) this);
            player.setVideoSizeListener((PlaybackControl.VideoSizeListener) this);
            player.setCueListener((PlaybackControl.CueListener) this);
            player.setSourceListener((PlaybackControl.SourceListener) this);
            player.setPreparedListener((PlaybackControl.PreparedListener) this);
        }

        @Override
        public void onProgress(final PlaybackControl playback, final int percent) {
            // 0 percent is always forwarded. Other values are forwarded when they change, or when
            // the same value follows the previous callback by more than 1000 ms. For example, 50
            // at t=0 then 50 at t=800 is dropped, but 50 at t=1900 passes because lastEventTime
            // was updated at 800.
            long now = DateUtils.now();
            if (percent == 0) {
                StreamPlayer.this.state.onBufferingUpdate(playback, percent);
                this.lastState = percent;
            } else if (this.lastState != percent || (this.lastState == percent && lastEventTime + 1000 < now)) {
                StreamPlayer.this.state.onBufferingUpdate(playback, percent);
                this.lastState = percent;
            }
            this.lastEventTime = now;
        }

        @Override
        public void onPrepareFailed(final PlaybackControl playback) {
            // Any prepare outcome resets the counter used for the 404 and 500 retries.
            this.errorCount = 0;
        }

        @Override
        public void onPrepared(final PlaybackControl playback) {
            this.errorCount = 0;
        }

        /**
         * Classifies ExoPlayer causes. HTTP response codes and behind-live-window errors are
         * reported to analytics, mapped to specific ServiceException codes and return true
         * immediately. Everything else falls through to a generic stream error.
         */
        @Override
        public boolean onRecoverableError(final PlaybackControl playback,
            final PlaybackControl.PlaybackException playError) {

            // Analyse des erreurs remontées par ExoPlayer
            if (playError.getCause() != null
                && playError.getCause() instanceof ExoPlaybackException) {

                ExoPlaybackException cause = (ExoPlaybackException) playError.getCause();

                if (cause.getCause() != null
                    && cause.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                    int httpCode =
                        ((HttpDataSource.InvalidResponseCodeException) cause.getCause()).responseCode;
                    PlaybackAnalytics.reportHttpError(
                        PlaybackAnalytics.PlayerType.EXO,
                        StreamPlayer.this.services.getServiceProvider().getService(AppContext.class).getApplication(),
                        StreamPlayer.this.services.getServiceProvider().getEventDispatcher(), StreamPlayer.this.stream,
                        String.valueOf(httpCode));
                    // 403 maps to concurrent access and 503 to a stream error; neither changes
                    // errorCount.
                    if (httpCode == 403) {
                        if (listener != null) {
                            listener.onError(
                                stream,
                                new ServiceException(
                                    ServiceException.streamConcurentAccessHttp403, playError));
                        }
                        return true;
                    } else if (httpCode == 503) {
                        if (listener != null) {
                            listener.onError(stream, new ServiceException(
                                ServiceException.streamError, playError));
                        }
                        return true;
                    } else if (httpCode == 404) {
                        // On a LIVE stream the first 404 is reported as behind-live-window. The
                        // counter is only reset by prepare, prepared or source-ready callbacks, so
                        // a second 404 before one of those becomes a stream error.
                        this.errorCount++;
                        if (StreamPlayer.this.stream != null
                            && StreamPlayer.this.stream.getContentType() == SFRStream.ContentType.LIVE
                            && this.errorCount < 2) {
                            if (listener != null) {
                                listener.onError(stream, new ServiceException(
                                    ServiceException.behindLiveWindowException, playError));
                            }
                            return true;
                        } else {
                            if (listener != null) {
                                listener.onError(stream, new ServiceException(
                                    ServiceException.streamError, playError));
                            }
                            return true;
                        }
                    } else if (httpCode == 500) {
                        // Shares the counter with 404. For example, a 404 followed by a 500 on a
                        // live stream gives behind-live-window, then a stream error.
                        this.errorCount++;
                        if (StreamPlayer.this.stream != null
                            && StreamPlayer.this.stream.getContentType() == SFRStream.ContentType.LIVE
                            && this.errorCount < 2) {
                            if (listener != null) {
                                listener.onError(stream, new ServiceException(
                                    ServiceException.internalServerError500, playError));
                            }

                            return true;
                        } else {
                            if (listener != null) {
                                listener.onError(stream, new ServiceException(
                                    ServiceException.streamError, playError));
                            }
                            return true;
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(stream, new ServiceException(
                                ServiceException.streamError, playError));
                        }
                        return true;
                    }
                } else if (cause.getCause() != null
                    && cause.getCause() instanceof BehindLiveWindowException) {
                    // Behind-live-window is reported to analytics for every stream type, but it is
                    // mapped to a specific code only for LIVE streams. Other types continue to the
                    // generic handling below.
                    PlaybackAnalytics.reportHttpError(
                        PlaybackAnalytics.PlayerType.EXO,
                        StreamPlayer.this.services.getServiceProvider().getService(AppContext.class).getApplication(),
                        StreamPlayer.this.services.getServiceProvider().getEventDispatcher(), StreamPlayer.this.stream,
                        "BehindLiveWindowException");

                    if (StreamPlayer.this.stream != null
                        && StreamPlayer.this.stream.getContentType() == SFRStream.ContentType.LIVE) {
                        if (listener != null) {
                            listener.onError(
                                stream,
                                new ServiceException(ServiceException.behindLiveWindowException,
                                    playError));
                        }
                        return true;
                    }
                }
            }

            // In IDLE the failing player is released without notifying anyone. Otherwise the
            // message goes to analytics and the listener receives a generic stream error.
            if (state.isInState(PlayerState.IDLE)) {
                playback.release();
            } else {
                // Log a message
                PlaybackAnalytics.reportHttpError(
                    PlaybackAnalytics.PlayerType.EXO,
                    StreamPlayer.this.services.getServiceProvider().getService(AppContext.class).getApplication(),
                    StreamPlayer.this.services.getServiceProvider().getEventDispatcher(), StreamPlayer.this.stream,
                    playError.getMessage());

                // Notification de l'erreur
                if (listener != null) {
                    listener.onError(stream, new ServiceException(ServiceException.streamError,
                        "MediaPlayer error while playing", playError));
                }
            }

            // Reached only by the generic path; the HTTP and behind-live-window branches return
            // before this passport cleanup.
            services
                .getServiceProvider()
                .getPassportService()
                .setStreamKey(stream, "");
            services
                .getServiceProvider()
                .getPassportService()
                .removeStreamKey(stream, "");

            return true;
        }

        @Override
        public void onLoadError(final int what, final IOException extra) {
            // Rien à faire
        }

        @Override
        public void onSourceReady(final PlaybackControl playback) {
            // A ready source ends any seek: the state becomes SEEK_COMPLETED, the seek positions
            // return to -1, and the retry counter is cleared.
            state.setSeekState(SeekState.DONE);
            this.errorCount = 0;
        }

        @Override
        public void onVideoSizeChanged(final PlaybackControl playback, final int width, final int height,
            final int unappliedRotationDegrees, final float pixelWidthHeightRatio) {
            // Routes the player's video size to the same method as the view's size changes, so the
            // pending seek and the track preferences also run from here.
            onSurfaceSizeChanged(width, height);
        }

        @Override
        public void onCue(final PlaybackControl playback, final PlaybackControl.Cue2 cue) {
            // Copies the cue's text, line, position, alignment and size into a TimedTextCue before
            // passing it to the listener.
            VideoPlayer.TimedTextCue cue2 =
                new VideoPlayer.TimedTextCue(cue.getText(), cue.getLine(), cue.getPosition(),
                    cue.getAlignment(), cue.getSize());

            if (listener != null) {
                listener.onSubtitle(cue2);
            }
        }
    }

    /**
     * Classe de gestion de la qualité vidéo default/fallback.
     * 
     */
    class QualityHolder {

        /** Qualité en cours d'utilisation. */
        VIDEO_PIXEL_QUALITY quality = null;

        /**
         * Without an explicit choice, a WIFI platform type gives defaultQuality and any other type
         * gives fallbackQuality.
         */
        VIDEO_PIXEL_QUALITY getSelected() {
            return quality != null
                ? quality
                : (services.getServiceProvider().getService(AppContext.class).getPlatformType()
                    == SFRCommonType.NetworkType.WIFI ? VIDEO_PIXEL_QUALITY.defaultQuality
                    : VIDEO_PIXEL_QUALITY.fallbackQuality);
        }

        public void setSelected(final VIDEO_PIXEL_QUALITY quality) {
            this.quality = quality;
        }

        /**
         * Writes the same field as setSelected, so the best allowed quality replaces the user's
         * choice.
         */
        public void setBestAllowed(final VIDEO_PIXEL_QUALITY quality) {
            this.quality = quality;
        }
    }
}
