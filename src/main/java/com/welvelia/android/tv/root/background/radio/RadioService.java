package com.welvelia.android.tv.root.background.radio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import okhttp3.OkHttpClient;

import com.welvelia.android.player.DataSourceProvider;
import com.welvelia.android.player.PlaybackControl;
import com.welvelia.android.media.content.Content;
import com.welvelia.android.media.content.ContentFactory;
import com.welvelia.android.tv.model.channel.StreamItem;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.WifiLockManager;
import com.welvelia.android.tv.root.background.pip.PIPService;
import com.welvelia.android.tv.service.RadioService2;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.core.AndroidVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Plays one radio stream at a time. Below Android 4.2 it uses MediaPlayer, and from 4.2 on it uses
 * PlaybackControl. Every branch uses the same JELLY_BEAN_MR1 test, so a given device only ever
 * uses one of mediaPlayer and exoPlayer. STATE_CHANGED is broadcast after each state change so
 * listening screens can read getState again.
 */
public class RadioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, PlaybackControl.PrepareListener, PlaybackControl.ErrorListener,
        PlaybackControl.CompletionListener, RadioStateListener {

    /**
     * Les différents états possibles pour la lecture.
     */
    public static enum PlaybackState {
        /**
         * STOPPED is also the state after completion and after errors. PREPARING lasts from
         * startPlayback until an onPrepared callback.
         */
        STOPPED, PREPARING, PLAYING, PAUSED
    }

    /**
     * Les différents états possibles de l'<i>audio focus</i>.
     */
    enum AudioFocusState {
        /**
         * Only NoFocusNoDuck makes applyAudioFocus pause the player. With NoFocusCanDuck playback
         * continues, and no volume change is made here.
         */
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    // Logger
    private static final Logger logger = LoggerFactory.getLogger(RadioService.class);

    private static int imageWidth = 453;
    private static int imageHeight = 272;

    /**
     * L'id de la notification.
     */
    final int notificationId = 1000;

    /**
     * Both flags are set once in onCreate from the SDK level and never change afterwards.
     */
    private boolean supportsRemoteControlClient;
    private boolean supportsNotificationActions;

    private AudioManager audioManager;

    private RadioService2 radioStreams;

    /**
     * Flag qui détermine si on affiche la notification de diffusion de musique.
     */
    private boolean showNotification = true;

    /**
     * La notification.
     */
    private Notification notification = null;

    /**
     * Used only below Android 4.2. releaseResources(true) nulls it, and initPlayer then builds a
     * new one.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Used only from Android 4.2 on. initPlayer replaces it on each start.
     */
    private PlaybackControl exoPlayer = null;

    /**
     * Built in play() on Android 4.2+. It stays null if ContentFactory throws; initPlayer then
     * fails when it reads it, so startPlayback returns false.
     */
    private Content playerBuilder = null;

    /**
     * Null below API level 8. Every use checks for null.
     */
    private AudioFocusHelper audioFocusHelper = null;

    /**
     * L'état de lecture courant.
     */
    private PlaybackState state = PlaybackState.STOPPED;

    /**
     * L'état courant de l'<i>audio focus</i>.
     */
    private AudioFocusState audioFocus = AudioFocusState.NoFocusNoDuck;

    /**
     * La flux actuellement sélectionné.
     */
    private StreamItem currentStream;

    /**
     * Created again on each updateNotification and dropped by cleanup. It is null before the first
     * notification and on devices below 4.0.
     */
    private RemoteControlClient remoteControlClient;

    /**
     * Registered as the media button receiver each time playback starts.
     */
    private ComponentName receiverName;

    private final IBinder binder = new RadioBinder();

    /**
     * The SDK flags are set before cleanup because cleanup reads supportsRemoteControlClient to
     * decide whether to unhook the remote control client.
     */
    @Override
    public void onCreate() {
        supportsNotificationActions = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //
            // 3.0+
            //
            supportsNotificationActions = true;
        }

        supportsRemoteControlClient = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            //
            // 4.0+
            //
            supportsRemoteControlClient = true;
        }

        // Cancel notifications to handle the case where the service
        // was killed and restarted
        cleanup(true, true);

        // We call the parent
        super.onCreate();

        // AudioManager
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Audio focus exists from API level 8. Below it the helper stays null and the service
        // counts as focused for its whole life, so focus never pauses playback there.
        if (AndroidVersion.getSdkVersion() >= 8) {
            this.audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            // no focus feature, so we always "have" audio focus
            this.audioFocus = AudioFocusState.Focused;
        }

        this.receiverName = new ComponentName(this, RadioIntentReceiver.class);

        // Resolves the streams for the PLAY, NEXT and PREVIOUS intent actions.
        this.radioStreams = ((SFRTvApplication) this.getApplication()).getServiceProvider().getRadioService();
    }

    /**
     * Lance la lecture d'un flux donné.
     *
     * @param stream le flux à émettre
     * @return boolean true si le flux est lancé
     */
    public boolean play(StreamItem stream) {
        // A null stream returns false and leaves the current one untouched. A non-null stream
        // always replaces currentStream and is reported, even when playback then fails to start.
        // resume(true) restarts even a PAUSED stream, but while PREPARING it does nothing and
        // returns false.
        boolean ret = false;

        // On vérifie qu'il y a un flux à lire
        if (stream != null) {
            // Set before the player is built, because ContentFactory, startPlayback and the
            // notification all read currentStream.
            this.currentStream = stream;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Cleared first so that, if creation throws, initPlayer never reuses the previous
                // stream's content.
                this.playerBuilder = null;
                try {
                    this.playerBuilder = ContentFactory.create(
                            this.getApplicationContext(),
                            Content.ContentType.MP3,
                            this.currentStream.getStreamUri(),
                            Uri.parse(this.currentStream.getStreamUri()),
                            ((SFRTvApplication) this.getApplication()).getServiceProvider().getAppContext().getAppId(),
                            new DataSourceProvider() {
                                @Override
                                public OkHttpClient getDataSourceFactory() {
                                    // Read on every getDataSourceFactory() call, so the client held by the
                                    // player config at that moment is used, not the one present
                                    // when play() ran.
                                    return ((SFRTvApplication) RadioService.this.getApplication()).getServiceProvider().getAppContext().getCatalog();
                                }
                            }
                    );
                } catch(Content.ContentException contentException) { }
            }

            // On signale la radio sélectionnée
            ((SFRTvApplication) this.getApplication()).getServiceProvider().getRadioService().onRadioSelected(currentStream);

            // Report play
            ((SFRTvApplication) getApplication()).getServiceProvider().getEventDispatcher().trackEvent(Report.builder()
                    .setType(Report.ReportType.USER_ACTION)
                    .setKey(Report.ReportKey.USER_ACTION_RADIO_PLAY)
                    .setMessage(stream.getName())
                    .build()
            );

            // On reprend la lecture (ce qui a pour effet de faire la lecture si c'est la 1ere fois)
            ret = this.resume(true);
        }

        return ret;
    }

    /**
     * Arrêt la lecture et libère les ressources
     */
    public void stop() {
        this.stopPlayback();
    }

    /**
     * Null intents, as delivered by a START_STICKY restart, and null or unknown actions are
     * ignored. TOGGLE_PLAYBACK, NEXT and PREVIOUS need a current stream. stopPlayer clears it, so
     * after STOP they do nothing until PLAY or play() sets a new one.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // On gère l'action
            if (action != null) {
                if (action.equals("com.welvelia.android.radio.action.TOGGLE_PLAYBACK")) {
                    if (this.currentStream != null) {
                        this.togglePlayback();
                    }
                } else if (action.equals("com.welvelia.android.radio.action.PLAY")) {
                    // Récupère l'uri à jouer
                    Uri streamUrl = intent.getData();

                    if (streamUrl != null) {
                        // The part after the scheme is what lookupRadio receives: "radio:abc"
                        // gives "abc".
                        String uri = streamUrl.getEncodedSchemeSpecificPart();
                        if (!TextUtils.isEmpty(uri)) {
                            try {
                                // A lookup error leaves playback as it is. A null result makes
                                // play return false.
                                this.play(this.radioStreams.lookupRadio(uri));
                            } catch (ServiceException e) {

                            }
                        }
                    }
                } else if (action.equals("com.welvelia.android.radio.action.NEXT")) {
                    try {
                        if (this.currentStream != null) {
                            // NEXT uses findRadio and PREVIOUS uses selectRadio with the current
                            // stream. Errors leave playback unchanged.
                            this.play(this.radioStreams.findRadio(this.currentStream));
                        }
                    } catch (ServiceException e) {
                    }
                } else if (action.equals("com.welvelia.android.radio.action.PREVIOUS")) {
                    try {
                        if (this.currentStream != null) {
                            this.play(this.radioStreams.selectRadio(this.currentStream));
                        }
                    } catch (ServiceException e) {
                    }
                } else if (action.equals("com.welvelia.android.radio.action.PAUSE")) {
                    this.pause();
                } else if (action.equals("com.welvelia.android.radio.action.STOP")) {
                    this.stop();
                }
            }
        }
    }

    /**
     * Appelé lorsque le service est lancé après le startService.
     *
     * @param intent  l'intent fourni au lancement du service
     * @param startId l'id du lancement du service
     */
    @Override
    public void onStart(Intent intent, int startId) {
        // onStartCommand below does not call super, so the default path from onStartCommand into
        // onStart never runs and each intent is handled once. This method only serves platforms
        // that predate onStartCommand.
        this.handleIntent(intent);
    }

    /**
     * Appelé lorsque le service est lancé après le startService.
     *
     * @param intent  l'intent fourni au lancement du service
     * @param flags   les flags du lancement du service
     * @param startId l'id du lancement du service
     * @return int le code retour
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a restart by the system the intent may be null, which handleIntent ignores.
        this.handleIntent(intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Bascule le lecteur de pause à lecture et vice versa.
     */
    void togglePlayback() {
        // PREPARING counts as active, so a toggle during preparation pauses.
        if (this.state == PlaybackState.PAUSED || this.state == PlaybackState.STOPPED) {
            this.resume(false);
        } else {
            this.pause();
        }
    }

    /**
     * Reprend la lecture
     *
     * @param fromScratch should we fully restart the stream?
     * @return boolean true si le lecteur peut être lancé
     */
    boolean resume(boolean fromScratch) {
        // Focus is requested first so that applyAudioFocus in the PAUSED branch sees the new focus
        // state. A PLAYING stream is restarted from scratch.
        boolean ret = false;

        // On récupère le focus sur l'audio
        this.acquireAudioFocus();

        // On reprend la lecture selon l'état courant du player
        if (this.state == PlaybackState.STOPPED || this.state == PlaybackState.PLAYING) {
            // Si le service est arrêté ou en lecture, on lance la lecture
            ret = this.startPlayback();
        } else if (this.state == PlaybackState.PAUSED) {
            // Si le lecteur est en pause
            if (fromScratch) {
                // on relance la lecture si c'est demandé
                ret = this.startPlayback();
            } else {
                // on reprend la lecture
                this.state = PlaybackState.PLAYING;
                // The player is started again only if focus is not NoFocusNoDuck. ret stays false
                // on this path even when playback resumes.
                this.applyAudioFocus();

                // on met à jour la notif et on prévient les activités
                this.refreshNotification(this.currentStream.getName());
                this.sendBroadcast(new Intent("com.welvelia.android.radio.action.STATE_CHANGED"));
            }
        }

        return ret;
    }

    /**
     * Has no effect when STOPPED or already PAUSED. PLAYING and PREPARING are only set once a
     * stream has been started, so currentStream is set here.
     */
    void pause() {
        if (this.state == PlaybackState.PLAYING || this.state == PlaybackState.PREPARING) {
            // On modifie l'état
            this.state = PlaybackState.PAUSED;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // on met le player en pause
                if (this.exoPlayer != null) {
                    this.exoPlayer.pause();
                }
            } else {
                // on met le player en pause
                if (this.mediaPlayer != null) {
                    this.mediaPlayer.pause();
                }
            }

            // on met à jour la notif et on prévient les activités
            this.refreshNotification(this.currentStream.getName());
            this.sendBroadcast(new Intent("com.welvelia.android.radio.action.STATE_CHANGED"));
        }
    }

    /**
     * Libère les ressources et cesse la lecture
     */
    void stopPlayback() {
        stopPlayer(true);
    }

    /**
     * With releaseMediaPlayer true the guard always passes, so stopping from STOPPED or PREPARING
     * still releases everything. Only this method clears currentStream. Completion and error
     * handlers keep it, so a later TOGGLE_PLAYBACK restarts the same stream.
     */
    void stopPlayer(boolean releaseMediaPlayer) {
        if (this.state == PlaybackState.PLAYING || this.state == PlaybackState.PAUSED || releaseMediaPlayer) {
            this.state = PlaybackState.STOPPED;

            this.releaseResources(true);
            this.giveUpAudioFocus();

            this.sendBroadcast(new Intent("com.welvelia.android.radio.action.STATE_CHANGED"));

            this.currentStream = null;
        }
    }

    /**
     * Releases resources used by the service for playback. This includes the "foreground service" status and notification, the wifi lock and possibly the MediaPlayer.
     *
     * @param releaseMediaPlayer Indicates whether the Media Player should also be released or not
     */
    void releaseResources(boolean releaseMediaPlayer) {
        // stop being a foreground service
        this.cleanup(true, true);

        // Fermeture du PIPService si nécessaire
        if (PIPService.isRunning()) {
            // On ferme le PIPService
            PIPService.requestClose(this.getApplicationContext());
        }

        // With false, both players are kept for initPlayer to reuse or replace. The notification,
        // foreground status, remote control client, PIP window and wifi lock are released either
        // way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (releaseMediaPlayer && this.exoPlayer != null) {
                // This is the same resume-then-stop sequence initPlayer uses before dropping a
                // player. exoPlayer is not nulled here, so initPlayer stops it again before
                // replacing it.
                this.exoPlayer.resume();
                this.exoPlayer.stop();
            }
        } else {
            // stop and release the Media Player, if it's available
            if (releaseMediaPlayer && this.mediaPlayer != null) {
                // Reset before release. The field is nulled so initPlayer builds a fresh player
                // with its listeners and wake mode.
                this.mediaPlayer.reset();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        }

        // Release le wifiLock si nécessaire
        WifiLockManager lockManager = ((SFRTvApplication) getApplication()).getWifiLockManager();
        // The "radioservice" tag must match the one passed to acquireWifiLock in startPlayback and
        // updateNotification.
        if (lockManager != null) lockManager.releaseWifiLock("radioservice");
    }

    /**
     * Abandonne l'<i>audio focus</i>.
     */
    void giveUpAudioFocus() {
        // The focus state changes only if the system accepts the abandon, and stays Focused on
        // devices without the helper. Only the helper's request is abandoned here; cleanup drops
        // the null-listener request made in updateNotification.
        if (this.audioFocus == AudioFocusState.Focused && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus()) {
            this.audioFocus = AudioFocusState.NoFocusNoDuck;
        }
    }

    /**
     * Applique le bon <i>audio focus</i> au média player.
     */
    void applyAudioFocus() {
        // Report play
        ((SFRTvApplication) this.getApplicationContext()).getServiceProvider().getEventDispatcher().trackEvent(Report.builder()
                .setType(Report.ReportType.USER_ACTION)
                .setKey(Report.ReportKey.USER_ACTION_PLAY_STREAM)
                .setMessage("RADIO/" + SFRStream.Protocol.UNKNOWN + "/" + SFRStream.DrmType.NONE + " exoplayer")
                .build()
        );

        // The report above is sent on every call, including resumes after a pause or after focus
        // returns. The pause below leaves state as it is, so a later onStopped still sees PLAYING
        // and calls this method again to start the player.
        if (this.audioFocus == AudioFocusState.NoFocusNoDuck) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                //
                // If we have no audio focus and no duckable, we mut pause the player
                //
                if (this.exoPlayer != null && this.exoPlayer.isPlaying()) {
                    this.exoPlayer.pause();
                }
            } else {
                //
                // If we have no audio focus and no duckable, we mut pause the player
                //
                if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                    this.mediaPlayer.pause();
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                //
                // If we have a focus, la lecture doit reprendre
                //
                if (this.exoPlayer != null && !this.exoPlayer.isPlaying()) {
                    // Runs only when the player exists and is not playing, as right after
                    // onPrepared or when focus returns.
                    this.exoPlayer.resume();
                }
            } else {
                //
                // If we have a focus, la lecture doit reprendre
                //
                if (this.mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
                    // Reached from onPrepared, from resuming a PAUSED stream and from onStopped.
                    this.mediaPlayer.start();
                }
            }
        }
    }

    /**
     * Acquiert l'<i>audio focus</i>.
     */
    void acquireAudioFocus() {
        // No request is made while already Focused, and a denied request keeps the earlier state.
        // Below API 8 no request is made, and the state is already Focused.
        if (this.audioFocus != AudioFocusState.Focused && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus()) {
            this.audioFocus = AudioFocusState.Focused;
        }
    }

    /**
     * Reinit le player.
     */
    void initPlayer() {
        // On 4.2+ this needs playerBuilder from play(). Any previous exoPlayer is stopped and
        // replaced, and the three listeners are registered again on the new one. Below 4.2 the
        // MediaPlayer is created once and later only reset, which returns it to the Idle state so
        // a new data source can be set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //
            // If we are using the Exo Player
            //
            if (this.exoPlayer == null) {
                //
                // Create the player
                //
                this.exoPlayer = playerBuilder.getDrmSession();
                //
                // And set the callbacks for the player events
                //
                this.exoPlayer.setCompletionListener(this);
                this.exoPlayer.setPrepareListener(this);
                this.exoPlayer.setErrorListener(this);
            } else {
                exoPlayer.resume();
                exoPlayer.stop();
                exoPlayer = null;

                this.exoPlayer = playerBuilder.getDrmSession();
                //
                // And set the callbacks for the player events
                //
                this.exoPlayer.setCompletionListener(this);
                this.exoPlayer.setPrepareListener(this);
                this.exoPlayer.setErrorListener(this);

            }
        } else {
            //
            // Otherwise we are using the native media player
            //
            if (this.mediaPlayer == null) {
                //
                // Create the player
                //
                this.mediaPlayer = new MediaPlayer();

                //
                // Keep the CPU awake while playing
                //
                this.mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

                // listen for prepared
                this.mediaPlayer.setOnPreparedListener(this);

                // listen for end of stream
                this.mediaPlayer.setOnCompletionListener(this);

                // make sure we handle error events
                this.mediaPlayer.setOnErrorListener(this);
            } else {
                //
                // No need to instantiate. Reset.
                //
                this.mediaPlayer.reset();
            }
        }
    }

    /**
     * Lance la lecture du flux.
     *
     * @return boolean true si l'opération s'est bien passée.
     */
    boolean startPlayback() {
        // On Réinit le player
        this.state = PlaybackState.STOPPED;
        // releaseResources(false) drops the old notification, foreground status and wifi lock but
        // keeps the player objects for initPlayer. A failure in initPlayer or setDataSource leaves
        // state STOPPED. Any exception makes the method return false without the wifi lock or the
        // STATE_CHANGED broadcast.
        this.releaseResources(false);

        boolean ret = false;

        //
        // Then try to instantiate an audio content, and catch any errors
        //
        try {
            this.initPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // PREPARING must be set before updateNotification, which only cleans up instead of
                // showing the loading notification when state is STOPPED.
                this.state = PlaybackState.PREPARING;
                //
                // Indicate we are working
                //
                this.updateNotification(this.getString(R.string.tvroot_radio_notif_loading, this.currentStream.getName()));
                //
                // Message the audio manager to forward any media button intent
                // messages starting when we start running
                //
                MediaButtonHelper.registerMediaButton(this.audioManager, this.receiverName);
                //
                // Start the player
                //
                if (this.exoPlayer != null) {
                    this.exoPlayer.prepare();
                }
            } else {
                if (this.mediaPlayer != null) {
                    //
                    // Sépcifier le type de stream
                    //
                    this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    //
                    // Assigner le player au prochain stream
                    //
                    this.mediaPlayer.setDataSource(this.currentStream.getStreamUri());
                    //
                    // SHow that we are in the prepare mode
                    //
                    this.state = PlaybackState.PREPARING;
                    //
                    // Indicate we are in the prepare now
                    //
                    this.updateNotification(this.getString(R.string.tvroot_radio_notif_loading, this.currentStream.getName()));
                    //
                    // Message the audio manager to forward any media button intent messages starting when we start running
                    //
                    MediaButtonHelper.registerMediaButton(this.audioManager, this.receiverName);
                    //
                    // Asynchronously prepare the mediaPlayer to play the remote stream
                    //
                    this.mediaPlayer.prepareAsync();
                }
            }

            // Acquire a WifiLock to protect ourselves from wifi sleep
            WifiLockManager lockManager = ((SFRTvApplication) getApplication()).getWifiLockManager();
            if (lockManager != null)
                lockManager.acquireWifiLock("radioservice");

            // On prévient les activités abonnées que l'état a changé
            this.sendBroadcast(new Intent("com.welvelia.android.radio.action.STATE_CHANGED"));

            // true means preparation was started. State becomes PLAYING only in an onPrepared
            // callback.
            ret = true;
        } catch (IOException ex) {
        } catch (Exception ex) {
        }

        return ret;
    }

    /**
     * Appelé lors d'une notification que le média éxécuté a atteint sa fin.
     *
     * @param player
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // The media player finished playing the current stream, so we can just reset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Same release as stopPlayer, except currentStream is kept. Both SDK branches do the
            // same thing.
            this.state = PlaybackState.STOPPED;
            this.releaseResources(true);
            this.giveUpAudioFocus();
            // On prévient les activités que l'état a changé
            this.sendBroadcast(new Intent("com.welvelia.android.radio.action.STATE_CHANGED"));
        } else {
            this.state = PlaybackState.STOPPED;
            this.releaseResources(true);
            this.giveUpAudioFocus();
            // On prévient les activités que l'état a changé
            this.sendBroadcast(new Intent("com.welvelia.android.radio.action.STATE_CHANGED"));
        }
    }

    @Override
    public void onPrepareFailed(PlaybackControl playbackControl) { }

    /**
     * Appelée lorsque le MediaPlayer est prêt à la lecture.
     * @param player
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        //
        // The media player is done preparing
        // That means we can start playing if we have the audio focus
        //
        this.state = PlaybackState.PLAYING;

        // State is set before refreshNotification so the pause icon is shown. applyAudioFocus then
        // starts the player only if focus allows it.
        this.refreshNotification(this.currentStream.getName());

        // Apply the audio focus
        this.applyAudioFocus();

        // We also notify all our activity the state has changed
        this.sendBroadcast(new Intent("com.welvelia.android.radio.action.STATE_CHANGED"));
    }

    /**
     * Appelé lorsque le nouveau média est prêt à la lecture.
     *
     * @param playback
     */
    @Override
    public void onCompleted(PlaybackControl playback) {
        //
        // The media player is done preparing
        // That means we can start playing if we have the audio focus
        //
        this.state = PlaybackState.PLAYING;

        // Same sequence as the MediaPlayer onPrepared above.
        this.refreshNotification(this.currentStream.getName());

        // Apply the audio focus
        this.applyAudioFocus();

        //
        // We also notify all our activity the state has changed
        //
        this.sendBroadcast(new Intent("com.welvelia.android.radio.action.STATE_CHANGED"));
    }

    /**
     * Met à jour la notification et les contrôles distants avec le flux courant.
     */
    public void updateNotification(String title) {
        // When STOPPED this only cleans up. Otherwise the notification first appears from the
        // worker thread below, after the image download ends or fails, not when this method
        // returns.
        if (this.state == PlaybackState.STOPPED) {
            this.cleanup(true, true);
        } else {
            SFRTvApplication application = (SFRTvApplication) this.getApplication();
            if (this.showNotification) {
                //
                // Build a new notification according to the current state of the MediaPlayerService
                //
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

                builder.setSmallIcon(application.getServiceProvider().getFeatureConfig().getTotal());
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                builder.setColor(Color.BLUE);

                //
                // Notification du player
                //
                RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.tvroot_notification_radio_view);
                Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(application.getAppId() + "/radio"));

                views.setTextViewText(R.id.tvroot_notif_radio_title, this.getString(R.string.tvroot_radios));

                //
                // Update the UI visibility
                //
                views.setViewVisibility(R.id.tvroot_notif_radio_title, View.VISIBLE);
                // The title stays visible and the image hidden until the worker thread has a
                // bitmap.
                views.setViewVisibility(R.id.tvroot_notif_radio_image, View.GONE);
                // Custom buttons are used only from 3.0. Without them, pause and disconnect are
                // hidden and next/previous keep the layout's own visibility.
                if (this.supportsNotificationActions) {
                    if (application.getServiceProvider().getFeatureConfig().isRadioZappingEnabled()) {
                        views.setViewVisibility(R.id.tvroot_notif_radio_next, View.VISIBLE);
                        views.setViewVisibility(R.id.tvroot_notif_radio_previous, View.VISIBLE);
                    } else {
                        views.setViewVisibility(R.id.tvroot_notif_radio_next, View.GONE);
                        views.setViewVisibility(R.id.tvroot_notif_radio_previous, View.GONE);
                    }

                    views.setViewVisibility(R.id.tvroot_notif_radio_pause, View.VISIBLE);
                    views.setViewVisibility(R.id.tvroot_notif_radio_disconnect, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.tvroot_notif_radio_pause, View.GONE);
                    views.setViewVisibility(R.id.tvroot_notif_radio_disconnect, View.GONE);
                }

                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0));

                //
                // Create a intent to respond to clicks
                //
                Intent radioIntent = new Intent(this, RadioService.class);

                radioIntent.setAction("com.welvelia.android.radio.action.TOGGLE_PLAYBACK");
                radioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // TOGGLE_PLAYBACK, NEXT and PREVIOUS share request code 1, but their actions
                // differ, and Intent.filterEquals compares actions, so each gets its own
                // PendingIntent. Flags 0 reuse an existing match as it is, which suffices since
                // these intents carry no extras.
                PendingIntent pausePendingIntent = PendingIntent.getService(this, 1, radioIntent, 0);

                radioIntent = new Intent(this, RadioService.class);
                radioIntent.setAction("com.welvelia.android.radio.action.NEXT");
                radioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent nextPendingIntent = PendingIntent.getService(this, 1, radioIntent, 0);

                radioIntent = new Intent(this, RadioService.class);
                radioIntent.setAction("com.welvelia.android.radio.action.PREVIOUS");
                radioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent prevPendingIntent = PendingIntent.getService(this, 1, radioIntent, 0);

                //
                // Kill the music player
                //
                radioIntent = new Intent(this, RadioService.class);
                radioIntent.setAction("com.welvelia.android.radio.action.STOP");
                radioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // STOP uses request code 2. Its action alone would already keep it distinct.
                PendingIntent killPlayerPendingIntent = PendingIntent.getService(this, 2, radioIntent, 0);

                //
                // Create the notification and the views
                //
                builder.setContent(views);

                //
                // Update the remote views
                //
                views.setImageViewResource(R.id.tvroot_notif_radio_pause, R.drawable.tvroot_notif_ic_media_pause);
                views.setOnClickPendingIntent(R.id.tvroot_notif_radio_pause, pausePendingIntent);
                views.setOnClickPendingIntent(R.id.tvroot_notif_radio_next, nextPendingIntent);
                views.setOnClickPendingIntent(R.id.tvroot_notif_radio_previous, prevPendingIntent);
                views.setOnClickPendingIntent(R.id.tvroot_notif_radio_disconnect, killPlayerPendingIntent);

                builder.setAutoCancel(false);
                builder.setOngoing(true);

                this.notification = builder.build();
                // Later edits go through notification.contentView, which refreshNotification and
                // the worker thread change in place and then post again.
                this.notification.contentView = views;

                //
                // Load the image in the remote view
                //
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The download runs off the main thread, since Android throws
                        // NetworkOnMainThreadException for network use on the main thread from
                        // 3.0. currentStream and notification are read when the thread runs, not
                        // when it was created.
                        Bitmap bm = loadImage(RadioService.this.currentStream);
                        if (bm != null) {
                            // Checked again because cleanup can null the notification
                            // during the download.
                            if (RadioService.this.notification != null && RadioService.this.notification.contentView != null) {
                                RadioService.this.notification.contentView.setImageViewBitmap(R.id.tvroot_notif_radio_image, bm);
                                RadioService.this.notification.contentView.setViewVisibility(R.id.tvroot_notif_radio_title, View.GONE);
                                RadioService.this.notification.contentView.setViewVisibility(R.id.tvroot_notif_radio_image, View.VISIBLE);
                            }
                        }

                        // Posts even when there is no image or the download failed. Reusing
                        // notificationId replaces any notification posted earlier.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (RadioService.this.notification != null) {
                                    RadioService.this.startForeground(RadioService.this.notificationId, RadioService.this.notification);
                                }
                            }
                        });
                    }
                });

                thread.start();
            }

            // Each call registers a new RemoteControlClient and media button receiver.
            if (this.supportsRemoteControlClient) {
                //
                // update the remote controls
                //
                ComponentName eventReceiver = new ComponentName(getPackageName(), RadioIntentReceiver.class.getName());
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                audioManager.registerMediaButtonEventReceiver(eventReceiver);

                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(eventReceiver);
                mediaButtonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                remoteControlClient = new RemoteControlClient(mediaPendingIntent);

                if (remoteControlClient != null)
                    remoteControlClient.setTransportControlFlags(
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);

                // The null-listener focus request that follows is separate from the helper's
                // request. It is dropped by abandonAudioFocus(null) in cleanup.
                audioManager.registerRemoteControlClient(remoteControlClient);

                // Prior to playback, set the priority of remote control client to audio
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

                if (remoteControlClient != null) {
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                            Bitmap artwork = null;
                            StreamItem stream = RadioService.this.currentStream;

                            Bitmap bm = loadImage(stream);
                            // Artwork is only built on 4.2+. Below it this thread sets no
                            // metadata on the remote control.
                            if (bm != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                artwork = RadioService.this.padBitmap(bm, 150);
                            }

                            if (artwork != null) {
                                // editMetadata(false) keeps metadata already set and adds only the
                                // artwork and title.
                                if (RadioService.this.remoteControlClient != null) {
                                    // Update the remote controls
                                    RadioService.this.remoteControlClient.editMetadata(false)
                                            .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork).
                                            putString(MediaMetadataRetriever.METADATA_KEY_TITLE, stream.getName())
                                            .apply();
                                }
                            }
                    }
                });

                thread.start();
            }

            // Acquire the wifiLock
            WifiLockManager lockManager = ((SFRTvApplication)getApplication()).getWifiLockManager();
            // Acquired on every update under the tag that cleanup and releaseResources release.
            if (lockManager != null) lockManager.acquireWifiLock("radioservice");
        }
    }

    /**
     * Downloads the station's image; null when the station or its image is missing or the
     * download fails. Runs off the main thread.
     */
    private static Bitmap loadImage(StreamItem stream) {
        if (stream == null || stream.getImage() == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new URL(stream.getImage().getUri()).openStream();
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
        }
    }

    /**
     * Update the user remote control with the current stream info
     */
    public void refreshNotification(String title) {
        // update the remote controls
        switch (state) {
            // Every state except PLAYING shows the play icon on the toggle button and PAUSED on
            // the remote control. PLAYING shows the pause icon. Editing contentView changes
            // nothing on screen until startForeground posts it again below.
            case STOPPED:
            case PAUSED:
            case PREPARING:
                if (this.showNotification && this.notification != null && this.notification.contentView != null) {
                    this.notification.contentView.setImageViewResource(R.id.tvroot_notif_radio_pause, R.drawable.tvroot_notif_ic_media_play);
                }

                if (this.supportsRemoteControlClient && this.remoteControlClient != null) {
                    this.remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                }

                break;
            case PLAYING:
                if (this.showNotification && this.notification != null && this.notification.contentView != null) {
                    this.notification.contentView.setImageViewResource(R.id.tvroot_notif_radio_pause, R.drawable.tvroot_notif_ic_media_pause);
                }

                if (this.supportsRemoteControlClient && this.remoteControlClient != null) {
                    this.remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }

                break;
            default:
                break;
        }

        // Nothing is posted once cleanup has nulled the notification, so a refresh after a stop
        // cannot bring it back.
        if (this.showNotification && this.notification != null) {
            this.startForeground(notificationId, notification);
        }
    }

    /**
     * Cancels the notification that was previously indicating the service is running.
     */
    public void cleanup(boolean killMediaPlayerService, boolean unhookRemoteControls) {
        // killMediaPlayerService removes the notification and foreground status and releases the
        // wifi lock. unhookRemoteControls unregisters the remote control client and abandons the
        // null-listener focus request from updateNotification, leaving the helper's focus alone.
        if (unhookRemoteControls && this.supportsRemoteControlClient) {
            //
            // unregister the remote control client
            //
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            audioManager.unregisterRemoteControlClient(this.remoteControlClient);
            audioManager.abandonAudioFocus(null);

            if (this.remoteControlClient != null) {
                this.remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                this.remoteControlClient = null;
            }
        }

        if (killMediaPlayerService) {
            this.stopForeground(true);
            // Nulled so refreshNotification and a running image thread do not post it again.
            this.notification = null;

            // Release you wifiLock
            WifiLockManager lockManager = ((SFRTvApplication) getApplication()).getWifiLockManager();
            if (lockManager != null)
                lockManager.releaseWifiLock("radioservice");
        }
    }

    /**
     * Adds a black border of padding_in_px on every side. A 300x200 bitmap with 150 gives 600x500,
     * with the source drawn at (150,150).
     */
    private Bitmap padBitmap(Bitmap src, int padding_in_px) {
        int width = src.getWidth() + padding_in_px * 2;
        int height = src.getHeight() + padding_in_px * 2;
        Bitmap outputBitmap = Bitmap.createBitmap(width, height, src.getConfig());
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(src, padding_in_px, padding_in_px, null);
        return outputBitmap;
    }


    /**
     * Appelé lors d'une erreur du MediaPlayer.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Suppression de la notif + on relache le lock sur le wifi + tout
        this.state = PlaybackState.STOPPED;
        // Same release as stopPlayer, but currentStream is kept. FAILURE is sent before
        // STATE_CHANGED.
        this.releaseResources(true);
        this.giveUpAudioFocus();

        // On prévient les activités abonnées que l'état a changé
        this.sendBroadcast(new Intent("com.welvelia.android.radio.action.FAILURE"));
        // Returning true below keeps MediaPlayer from also calling onCompletion.
        this.sendBroadcast(new Intent("com.welvelia.android.radio.action.STATE_CHANGED"));

        // On renvoie true pour indiquer que l'erreur est gérée
        return true;
    }

    /**
     * Appelée lors d'une erreur sur le player.
     *
     * @param playback
     * @param e
     */
    @Override
    public boolean onRecoverableError(PlaybackControl playback, PlaybackControl.PlaybackException e) {
        // Suppression de la notification + on relache le lock sur le wifi + tout
        this.state = PlaybackState.STOPPED;
        // A recoverable error gets the same full stop as a MediaPlayer error; nothing is retried
        // here.
        this.releaseResources(true);
        this.giveUpAudioFocus();

        // On prévient les activités abonnées que l'état a changé
        this.sendBroadcast(new Intent("com.welvelia.android.radio.action.FAILURE"));
        this.sendBroadcast(new Intent("com.welvelia.android.radio.action.STATE_CHANGED"));

        // On renvoie true pour indiquer que l'erreur est gérée
        return true;
    }

    @Override
    public void onLoadError(int errorCode, IOException e) {

    }

    /**
     * Appelé par l'<code>AudioFocusHelper</code> quand on regagne
     * l'<i>audio focus</i>.
     */
    @Override
    public void onStopped() {
        // On indique que l'on a le focus
        this.audioFocus = AudioFocusState.Focused;

        // On applique le focus si besoin
        if (this.state == PlaybackState.PLAYING) {
            // Called on AUDIOFOCUS_GAIN. A PLAYING stream whose player was held back by lack of
            // focus is started through applyAudioFocus. A PAUSED stream is resumed whatever paused
            // it. resume(false) makes no new request, since focus is already marked Focused.
            this.applyAudioFocus();
        }

        // On reprend la lecture si besoin
        if (this.state == PlaybackState.PAUSED) {
            this.resume(false);
        }
    }

    /**
     * Appelé par l'<code>AudioFocusHelper</code> quand on perd
     * l'<i>audio focus</i>.<br>
     * On met le player en pause.
     *
     * @param canDuck
     */
    @Override
    public void onMuteChanged(boolean canDuck) {
        // On change le focus sur l'audio
        this.audioFocus = canDuck ? AudioFocusState.NoFocusCanDuck : AudioFocusState.NoFocusNoDuck;

        // On met le player en pause si besoin
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Ducking and non-ducking losses both pause a playing player; canDuck only decides
            // which focus state is recorded. The check uses the player's own isPlaying, so a
            // stream still PREPARING is not paused.
            if (this.exoPlayer != null && this.exoPlayer.isPlaying()) {
                this.pause();
            }
        } else {
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.pause();
            }
        }
    }

    /**
     * Appelé lorsque le service est détruit.
     */
    @Override
    public void onDestroy() {
        // Service is being killed, so make sure we release our resources and give up audio focus
        this.state = PlaybackState.STOPPED;
        // Same release as stopPlayer, without clearing currentStream.
        this.releaseResources(true);
        this.giveUpAudioFocus();

        // On détruit le service
        super.onDestroy();
    }

    // Binding
    /**
     * Appelée lors du bind par une activité.
     *
     * @param intent
     * @return IBinder l'interface de binding
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder.
        return this.binder;
    }

    /**
     * Appelée quand toutes les activités se sont détachées du service.
     *
     * @param intent
     * @return boolean si le service continue
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return super.onUnbind(intent);
    }

    public PlaybackState getState() {
        return this.state;
    }

    public StreamItem getCurrentStream() {
        return this.currentStream;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops playback and removes the notification. stopSelf is not called here.
        super.onTaskRemoved(rootIntent);

        // This service should stop when the user swipes the app away
        this.stopPlayback();
    }

    /**
     * Hands out the service object itself, so it serves only clients in the same process.
     */
    public class RadioBinder extends Binder {
        public RadioService getService(){
            return RadioService.this;
        }
    }
}
