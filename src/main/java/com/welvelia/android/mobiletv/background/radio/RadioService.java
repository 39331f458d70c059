package com.welvelia.android.mobiletv.background.radio;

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
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.welvelia.android.core.AndroidVersion;
import com.welvelia.android.player.Player;
import com.welvelia.android.player.source.StreamSource;
import com.welvelia.android.player.source.StreamSourceFactory;
import com.welvelia.android.mobiletv.AppPreferences;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.mobiletv.data.manager.ChannelManager;
import com.welvelia.android.mobiletv.data.model.Channel;
import com.welvelia.android.mobiletv.util.FileNameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Service d'écoute de radio streamée. Gère la lecture des stations, la notification
 * relative à l'écoute, et le contrôle à distance (boutons média).
 *
 */
public class RadioService
    extends Service
    implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
               Player.PreparedListener, Player.ErrorListener, Player.StateListener, RadioPlayerCallbacks {
    //attributs statics

    private static int sThumbnailWidth = 453;
    private static int sThumbnailHeight = 272;
    private MediaPlayer mediaPlayer = null;
    private Player player = null;
    private StreamSource playerFactory = null;

    private AudioManager audioManager;
    private ComponentName receiverComponent;

    private Channel currentStation;
    private ChannelManager playlist;

    /**
     * localbinder, binder utilisé pour binder l'activité de controle a ce service.
     */
    public final class LocalBinder
        extends Binder {
    }

    private boolean extendedControlsEnabled;
    private boolean notificationEnabled = true;
    private boolean remoteControlEnabled;
    /**
     * Every startForeground() call uses this id, so there is only ever one radio notification.
     */
    final int notificationId = 1000;
    private RemoteControlClient remoteControlClient;
    /**
     * LocalBinder declares no members, so a bound client gets nothing from it beyond the binding.
     */
    private final IBinder binder = new LocalBinder();

    //Automate de lecture de radio géré par le service
    private AutoPlayController autoPlayHelper = null;
    private int playbackState = PlaybackState.STOPPED;
    private int connectionMode = ConnectionMode.NORMAL;

    //Constantes

    /**
     * Enum des codes de modes de reprise de la lecture
     */
    static final class ConnectionMode {
        public static final int NORMAL = 1;
        public static final int RESUME_PENDING = 2;
        public static final int SUSPENDED = 3;

        protected ConnectionMode() {

        }
    }

    /**
     * Enum des états de lecture de radio
     */
    public static final class PlaybackState {
        public static final int STOPPED = 1;
        public static final int LOADING = 2;
        public static final int PLAYING = 3;
        public static final int PAUSED = 4;

        protected PlaybackState() {

        }
    }

    /**
     * Crée un fichier de thumbnail représentant un "genre" radio
     *
     * @param pContext  le contexte.
     * @param pTitle    le titre du genre
     * @return le chemin vers le fichier. null en cas d'erreur.
     */
    private static String createPlaceholderPath(final Context pContext, final String pTitle) {
        FileOutputStream fileOutputStream = null;

        String diskName = FileNameUtils.toFileName(pTitle);

        File placeholderFile = new File(pContext.getFilesDir().getAbsoluteFile(), new StringBuilder().append("placeholdercast_").append
                (diskName).append(".png").toString());
        // An existing file is returned as is. The same title always maps to the same file and is
        // drawn only once.
        if (!placeholderFile.exists()) {
            try {
                placeholderFile.createNewFile();
            } catch (IOException e) {
                // If the file cannot be created, null is returned.
                placeholderFile = null;
                return (placeholderFile == null) ? null : placeholderFile.getAbsolutePath();
            }
            // The file is made readable by all users, not only the owner.
            placeholderFile.setReadable(true, false);

            final TextView title = new TextView(pContext);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setTextColor(Color.WHITE);

            // getDimensionPixelSize() already returns pixels, hence the PX unit.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, pContext.getResources().getDimensionPixelSize(R.dimen
                    .text_size_placeholder_generated));

            title.setText(pTitle);
            title.setMaxLines(3);

            title.setWidth(sThumbnailWidth);
            title.setHeight(sThumbnailHeight);
            title.setBackgroundResource(R.drawable.fond_genre);
            title.setGravity(Gravity.CENTER);

            final FrameLayout parent = new FrameLayout(pContext);
            parent.setDrawingCacheEnabled(true);
            parent.addView(title, new FrameLayout.LayoutParams(sThumbnailWidth,
                    sThumbnailHeight,
                    Gravity.CENTER));
            // An UNSPECIFIED measure lets the frame take its child's fixed 453x272 size.
            parent.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View
                    .MeasureSpec.UNSPECIFIED));
            // Layout must happen before buildDrawingCache(); an unlaid-out view has zero size, and
            // getDrawingCache() then returns null.
            parent.layout(0, 0, parent.getMeasuredWidth(), parent.getMeasuredHeight());
            parent.invalidate();
            parent.buildDrawingCache();

            final Bitmap bitmap = parent.getDrawingCache();

            // If no bitmap is produced, the file stays empty but its path is still returned.
            if (bitmap != null) {
                try {
                    fileOutputStream = new FileOutputStream(placeholderFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                } catch (Exception e) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return (placeholderFile == null) ? null : placeholderFile.getAbsolutePath();
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int pWhat, final int pExtra) {
        // si une erreur est reçue, on arrête la lecture et on signale l'arrêt
        playbackState = PlaybackState.STOPPED;
        releasePlayer(true);
        restoreAutoPlayMode();
        sendBroadcast(new Intent("com.welvelia.android.mobiletv.radio.action.FAILURE"));
        sendBroadcast(new Intent("com.welvelia.android.mobiletv.radio.action.STATE_CHANGED"));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion().
        return true;
    }

    @Override
    public void onCompletion(final MediaPlayer pMp) {
        // en fin d'écoute normale, on arrête la lecture et on signale l'arrêt
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            playbackState = PlaybackState.STOPPED;
            releasePlayer(true);
            restoreAutoPlayMode();
            sendBroadcast(new Intent("com.welvelia.android.mobiletv.radio.action.STATE_CHANGED"));
        } else {
            playbackState = PlaybackState.STOPPED;
            releasePlayer(true);
            restoreAutoPlayMode();
            sendBroadcast(new Intent("com.welvelia.android.mobiletv.radio.action.STATE_CHANGED"));
        }
    }

    @Override
    public void onCreate() {
        //intialisation (on fonde l extended controls si la api est plus grande que 11)
        extendedControlsEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            extendedControlsEnabled = true;
        }
        //idem remote control (api >= 14)
        remoteControlEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            remoteControlEnabled = true;
        }
        //reset de la lecture
        resetPlayback();
        // The API flags are set before resetPlayback() because resetPlayback() reads
        // remoteControlEnabled.
        super.onCreate();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        //Enregistrement du controleur de lecture automatique (à partir de l'API 8)
        if (AndroidVersion.getSdkVersion() >= 8) {
            autoPlayHelper = new AutoPlayController(getApplicationContext(), this);
        } else {
            // Without the auto-play controller the mode stays SUSPENDED. restoreAutoPlayMode()
            // then never returns it to NORMAL, so applyPlayingMode() always starts the player.
            connectionMode = ConnectionMode.SUSPENDED;
        }
        // Identification du composant recevant les boutons média
        receiverComponent = new ComponentName(this, RadioIntentReceiver.class);
        //récupère la playlist de stations
        playlist = ((SFRTVApplication) getApplication()).getChannelManager();
    }

    @Override
    public void onDestroy() {
        playbackState = PlaybackState.STOPPED;
        releasePlayer(true);
        restoreAutoPlayMode();
        super.onDestroy();
    }

    @Override
    public void onPrepared(final MediaPlayer pMp) {
        // notification de "ready to play" la lecture peut démarrer immédiatement (API < 17)
        playbackState = PlaybackState.PLAYING;
        // PLAYING is set first so the notification and remote control show the pause state.
        updateNotificationState();
        applyPlayingMode();
        sendBroadcast(new Intent("com.welvelia.android.mobiletv.radio.action.STATE_CHANGED"));
    }

    @Override
    public void onStart(final Intent pIntent, final int startId) {
        // This is the pre-onStartCommand entry point; since onStartCommand() is overridden, only
        // platforms without onStartCommand() call it.
        handleIntent(pIntent);
    }

    @Override
    public int onStartCommand(final Intent pIntent, final int pFlags, final int pStartId) {
        handleIntent(pIntent);
        // START_STICKY lets the system restart the service with a null intent; handleIntent()
        // ignores null intents and null actions.
        return START_STICKY;
    }


    private void handleIntent(final Intent pIntent) {
        if (pIntent != null) {
            final String action = pIntent.getAction();
            if (action != null) {
                if (action.equals("com.welvelia.android.mobiletv.radio.action.TOGGLE_PLAYBACK")) {
                    //on touche play / pause
                    // sans station courante, on ne fait rien
                    if (currentStation != null) {
                        togglePlayback();
                    }
                } else if (action.equals("com.welvelia.android.mobiletv.radio.action.PLAY")) {
                    // demande de play d une station
                    final String stationName = pIntent.getData().getEncodedSchemeSpecificPart();
                    // récupère la station à jouer.
                    final Channel station = playlist.findChannel(stationName);
                    // The station name is the encoded scheme-specific part of the data URI. If no
                    // channel matches, playStation() receives null and does nothing.
                    playStation(station);
                } else if (action.equals("com.welvelia.android.mobiletv.radio.action.NEXT")) {
                    //demande d'une station suivante : check si un station est en cours
                    int nextPos = playlist.channels.indexOf(currentStation);
                    // With no current station, or one not found in the list, NEXT does nothing.
                    if (nextPos != -1) {
                        int size = playlist.channels.size();
                        // The index wraps to the start: with 5 stations, index 4 goes to 0.
                        if (++nextPos > size - 1) {
                            nextPos = 0;
                        }
                        playStation(playlist.channels.get(nextPos));
                    }
                } else if (action.equals("com.welvelia.android.mobiletv.radio.action.PREVIOUS")) {
                    //demande d'une station précédente : check si une station est en cours
                    int nextPos = playlist.channels.indexOf(currentStation);
                    if (nextPos != -1) {
                        int size = playlist.channels.size();
                        // The index wraps to the end: with 5 stations, index 0 goes to 4.
                        if (--nextPos < 0) {
                            nextPos = size - 1;
                        }
                        playStation(playlist.channels.get(nextPos));
                    }
                } else if (action.equals("com.welvelia.android.mobiletv.radio.action.PAUSE")) {
                    //pause
                    pausePlayback();
                } else if (action.equals("com.welvelia.android.mobiletv.radio.action.STOP")) {
                    // stop
                    stopPlayback();
                }
            }
        }
    }
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Playback stops when the app's task is removed, for example when it is swiped away from
        // recents.
        stopPlayback();
    }

    @Override
    public IBinder onBind(final Intent pIntent) {
        return binder;
    }

    @Override
    public boolean onUnbind(final Intent pIntent) {
        return super.onUnbind(pIntent);
    }

    public final void requestStop() {
        stopPlayback();
    }

    public final void requestToggle() {
        togglePlayback();
    }

    public final int getPlaybackState() {
        return playbackState;
    }

    public final Channel getCurrentStation() {
        return currentStation;
    }

    public final void setCurrentStation(final Channel pStation) {
        currentStation = pStation;
    }

    /**
     * Libère le contrôleur de lecture automatique et repasse en mode normal si la libération a réussi.
     */
    private void restoreAutoPlayMode() {
        // The mode only returns to NORMAL if the controller exists and its release() succeeds;
        // otherwise it stays SUSPENDED.
        if (connectionMode == ConnectionMode.SUSPENDED) {
            if (autoPlayHelper != null
                    && autoPlayHelper.release()) {
                connectionMode = ConnectionMode.NORMAL;
            }
        }
    }

    /**
     * Vérifie si on doit passer en mode lecture ou en pause
     */
    private void applyPlayingMode() {
        // In NORMAL mode a playing player is paused; in RESUME_PENDING or SUSPENDED a stopped
        // player is started. So sound only starts once startOrResume() has moved the mode to
        // SUSPENDED, or while it stays there.
        if (connectionMode == ConnectionMode.NORMAL) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
            } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (player != null && !player.isPlaying()) {
                    player.start();
                }
            } else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
    }

    /*********************************** Callbacks du player et du contrôleur de lecture *********************************************/
    @Override
    public final void onPlayerPrepared(final Player player) {
        // notification de "ready to play" la lecture peut démarrer immédiatement
        playbackState = PlaybackState.PLAYING;
        updateNotificationState();
        applyPlayingMode();
        sendBroadcast(new Intent("com.welvelia.android.mobiletv.radio.action.STATE_CHANGED"));
    }

    @Override
    public final boolean onPlayerError(final Player player, Player.PlayerError error) {
        // si une erreur est reçue, on arrête la lecture et on signale l'arrêt
        playbackState = PlaybackState.STOPPED;
        releasePlayer(true);
        restoreAutoPlayMode();
        sendBroadcast(new Intent("com.welvelia.android.mobiletv.radio.action.FAILURE"));
        sendBroadcast(new Intent("com.welvelia.android.mobiletv.radio.action.STATE_CHANGED"));
        return true;
    }

    @Override
    public final void onAudioFocusLost() {

    }

    @Override
    public final void onNetworkLost() {
        // on passe en mode suspendu et on applique le mode de lecture
        connectionMode = ConnectionMode.SUSPENDED;
        // Now that the mode is SUSPENDED, applyPlayingMode() starts a player that is not running.
        if (playbackState == PlaybackState.PLAYING) {
            applyPlayingMode();
        }
        // si la lecture est en pause, on la reprend
        if (playbackState == PlaybackState.PAUSED) {
            // A paused station resumes on the existing player without re-preparing.
            startOrResume(false);
        }
    }

    @Override
    public final void onNetworkStateChanged(final boolean b) {
        // true gives RESUME_PENDING, false gives NORMAL. Either way, active playback is paused
        // below.
        connectionMode = b ? ConnectionMode.RESUME_PENDING : ConnectionMode.NORMAL;
        // on pause immédiatement la lecture si elle est en cours
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (player != null && player.isPlaying()) {
                pausePlayback();
            }
        } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            pausePlayback();
        }
    }
    /**************
     * Interfaces de lecture & contrôle *
     **************/

    // *************************************************/
    // ******************** Playback *******************/
    // *************************************************/

    /**
     * Joue une station.
     *
     * @param pStation Station à lire.
     */
    public final boolean playStation(final Channel pStation) {
        // Returns false for a null station. Otherwise it returns whether playback preparation
        // began.
        boolean playbackStarting = false;
        if (pStation != null) {
            //set la station courante
            currentStation = pStation;
            //si api >= 17 on reset et on créé le player correspondant au stream en cours
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The factory is cleared first so a failed creation does not leave the previous
                // station's source. prepareAndPlay() then fails and returns false.
                playerFactory = null;
                try {
                    playerFactory = StreamSourceFactory.create(StreamSource.Format.MP3, currentStation.streamUrl,
                            Uri.parse(currentStation.streamUrl), SFRTVApplication.sPlayerConfig);
                } catch (StreamSource.SourceException e) {
                    e.printStackTrace();
                }
            }
            // The station is saved as last played before playback is attempted, even if
            // startOrResume() then fails.
            new AppPreferences((SFRTVApplication) getApplication()).putString("last_radio_played", pStation.name);
            // Forcing makes a paused service prepare the new station instead of resuming the old
            // stream.
            playbackStarting = startOrResume(true);
        }
        return playbackStarting;
    }


    /**
     * Force la lecture de la radio courante (ne modifie pas la station courante).
     *
     * @return Le résultat de lancement true si la lecture a été initialisée, false, sinon.
     */
    private boolean startOrResume(final boolean pForce) {

        //si l'on n'est pas en mode suspendu et que le contrôleur de lecture automatique est acquis : on passe en suspendu
        if (connectionMode != ConnectionMode.SUSPENDED) {
            // A successful acquire() switches to SUSPENDED, which lets applyPlayingMode() start
            // playback once the player is prepared.
            if (autoPlayHelper != null && autoPlayHelper.acquire()) {
                connectionMode = ConnectionMode.SUSPENDED;
            }
        }
        //si l'on est stoppé ou en cours de lecture on réinitialise la lecture
        boolean playbackStarting = false;
        // PLAYING also re-prepares, restarting the current stream. In LOADING nothing happens and
        // false is returned.
        if (playbackState == PlaybackState.STOPPED || playbackState == PlaybackState.PLAYING) {
            playbackStarting = prepareAndPlay();
            //si l'on est en état de pause : on réinitialise si forcé, sinon la lecture reprend
        } else if (playbackState == PlaybackState.PAUSED) {
            if (pForce) {
                playbackStarting = prepareAndPlay();
            } else {
                // Resuming without force reuses the prepared player and skips preparation.
                playbackState = PlaybackState.PLAYING;
                applyPlayingMode();
                updateNotificationState();
                sendBroadcast(new Intent("com.welvelia.android.mobiletv.radio.action.STATE_CHANGED"));
            }
        }
        return playbackStarting;
    }

    /**
     * Libère les ressources de lecture.
     *
     * @param pFullReset Si vrai, libère les ressources du player
     */
    private void releasePlayer(final boolean pFullReset) {
        resetPlayback();
        // dans le cas de api >= 17 : si le fullreset est demandé, on libère le player
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // A full reset stops and releases the player; with false, only the notification,
            // remote control and lock are reset.
            if (pFullReset && player != null) {
                player.stop();
                player.release();
            }
            //dans le cas de api < 17 si le full reset est demandé on libére le mediaplayer
        } else {
            if (pFullReset && mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        ((SFRTVApplication) getApplication()).getPlaybackLock().release("radioservice");
    }

    /**
     * Met en pause une lecture en cours ou reprend une station arrêtée.
     */
    private void togglePlayback() {
        // LOADING counts as active here, so a toggle during loading pauses.
        if (playbackState == PlaybackState.PAUSED
                || playbackState == PlaybackState.STOPPED) {
            startOrResume(false);
        } else {
            pausePlayback();
        }
    }

    /**
     * Met en pause la lecture en cours.
     */
    private void pausePlayback() {
        if (playbackState == PlaybackState.PLAYING
                || playbackState == PlaybackState.LOADING) {
            // on change imédiatement l'état car le player se met en pause avec un appel non bloquant
            playbackState = PlaybackState.PAUSED;
            // En Api >= 17 on pause via le player
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (player != null) {
                    player.pause();
                }
                //api < 17, on pause le mediaplayer
            } else {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
            }
            // on refresh les affichages
            updateNotificationState();
            sendBroadcast(new Intent("com.welvelia.android.mobiletv.radio.action.STATE_CHANGED"));
        }
    }

    /**
     * Arrête la lecture en cours et réinitialise la station.
     */
    private void stopPlayback() {
        if (playbackState == PlaybackState.PLAYING
                || playbackState == PlaybackState.PAUSED) {
        }
        //on passe le playbackstate en state stopped : donc un appel à startonresume lancera l'initialisation de la lecture
        playbackState = PlaybackState.STOPPED;
        // on notifie
        releasePlayer(true);
        restoreAutoPlayMode();
        sendBroadcast(new Intent("com.welvelia.android.mobiletv.radio.action.STATE_CHANGED"));
        // The station is cleared last. Afterwards TOGGLE_PLAYBACK is ignored, and NEXT/PREVIOUS
        // find no position.
        currentStation = null;
    }

    /**
     * Réinitialise la lecture.
     */
    private boolean prepareAndPlay() {
        // on passe en state stopped au cas où
        playbackState = PlaybackState.STOPPED;
        boolean add;
        // on libère les ressources de lecture sans détruire le player
        releasePlayer(false);
        // releasePlayer(false) above only reset the notification, remote control and playback lock
        // through resetPlayback(); the player is replaced or reset here.
        try {
            //dans le cas API >= 17, si le player existe, on le libère, puis on en re-créé un
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The player is built from the factory set by the last playStation(), so a restart
                // replays that station's stream.
                if (player == null) {
                    player = playerFactory.createPlayer();
                    player.setListener((Player.StateListener) this);
                    player.setListener((Player.PreparedListener) this);
                    player.setListener((Player.ErrorListener) this);
                } else {
                    // The previous player is stopped and released before a new one is created, so
                    // only one player holds the stream.
                    player.stop();
                    player.release();
                    player = null;
                    player = playerFactory.createPlayer();
                    player.setListener((Player.StateListener) this);
                    player.setListener((Player.PreparedListener) this);
                    player.setListener((Player.ErrorListener) this);
                }
                //dans le cas d'API < 17 on réinitialise le mediaplayer
            } else {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    // A partial wake lock keeps the CPU running while the stream plays with the
                    // screen off.
                    mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                    mediaPlayer.setOnPreparedListener(this);
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.setOnErrorListener(this);
                } else {
                    // reset() returns the MediaPlayer to the idle state, the only state where
                    // setDataSource() is accepted.
                    mediaPlayer.reset();
                }
            }
            //préparation de la lecture : via le player sur api >= 17, via le mediaplayer sur API < 17
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // LOADING must be set before showNotification(); with the state still STOPPED,
                // showNotification() would only call resetPlayback() and build no notification.
                playbackState = PlaybackState.LOADING;
                getString(R.string.radio_notif_loading, currentStation.name);
                // montre la notification de loading
                showNotification();
                //enregistrement du receiver des boutons média
                MediaButtonHelper.registerReceiver(audioManager, receiverComponent);
                if (player != null) {
                    player.prepare();
                }

                // API < 17
            } else {
                if (mediaPlayer != null) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // setDataSource() is valid here because the MediaPlayer is either new or was
                    // just reset.
                    mediaPlayer.setDataSource(currentStation.streamUrl);
                    //on change de playback state : loading
                    playbackState = PlaybackState.LOADING;
                    getString(R.string.radio_notif_loading, currentStation.name);
                    // The state is set to LOADING just above for the same reason as on the newer
                    // path: showNotification() builds nothing while the state is STOPPED.
                    showNotification();
                    //enregistrement du receiver des boutons média
                    MediaButtonHelper.registerReceiver(audioManager, receiverComponent);
                    //le mediaplayer doit préparer la lecture de façon asynchrone.
                    mediaPlayer.prepareAsync();
                }
            }
            //signale à l'application que notre radio à la main sur la lecture des media.
            ((SFRTVApplication) getApplication()).getPlaybackLock().acquire("radioservice");
            //envoie le signal de mise à jour à l application.
            sendBroadcast(new Intent("com.welvelia.android.mobiletv.radio.action.STATE_CHANGED"));
            // true only means preparation was launched. PLAYING is set later, in onPrepared() or
            // onPlayerPrepared().
            add = true;
        } catch (IOException e) {
            // If the failure comes before LOADING is set, for example from player creation or
            // setDataSource(), the state stays STOPPED.
            add = false;
        } catch (Exception e) {
            add = false;
        }
        return add;
    }

    // *************************************************/
    // ******************* Notification ****************/
    // *************************************************/

    private Notification notif;

    /**
     * Affiche la notification associée à la lecture de musique.
     */
    private void showNotification() {
        //si le playbackstate est stopped on reset la lecture.
        if (playbackState == PlaybackState.STOPPED) {
            resetPlayback();
            //sinon on montre la notification
        } else {
            getApplication();
            if (notificationEnabled) {
                final NotificationCompat.Builder mBuilder = new NotificationCompat.
                        Builder(this);

                mBuilder.setSmallIcon(R.drawable.icn_notification_sfrtv);

                mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                mBuilder.setColor(Color.BLUE);

                final RemoteViews contentView = new RemoteViews(getPackageName(),
                        R.layout.notification_radio_view);

                //intent d'ouverture de l'écran radio
                final Intent resultIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                        .parse("sfrtv://main/radio"));

                //label genre à la place de l'image associée
                contentView.setTextViewText(R.id.notif_radio_genre_image, getString(R.string
                        .home_radio));
                contentView.setViewVisibility(R.id.notif_radio_genre_image, View.VISIBLE);
                contentView.setViewVisibility(R.id.notif_radio_image, View.GONE);

                //controles de lecture supplémentaires
                if (extendedControlsEnabled) {
                    contentView.setViewVisibility(R.id.notif_radio_next, View.VISIBLE);
                    contentView.setViewVisibility(R.id.notif_radio_previous, View.VISIBLE);
                    contentView.setViewVisibility(R.id.notif_radio_pause, View.VISIBLE);
                    contentView.setViewVisibility(R.id.notif_radio_disconnect, View.VISIBLE);
                } else {
                    // Next and previous keep their layout visibility in this case; only pause and
                    // disconnect are hidden.
                    contentView.setViewVisibility(R.id.notif_radio_pause, View.GONE);
                    contentView.setViewVisibility(R.id.notif_radio_disconnect, View.GONE);
                }

                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                        .FLAG_ACTIVITY_CLEAR_TOP);

                mBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, 0));

                //boutons de controle de la lecture de la radio
                final Intent pauseIntent = new Intent(this, RadioService.class);
                pauseIntent.setAction("com.welvelia.android.mobiletv.radio.action.TOGGLE_PLAYBACK");
                pauseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Next and previous use the same request code 1. Their intents differ by action,
                // so each still gets its own PendingIntent.
                final PendingIntent pausePendingIntent = PendingIntent.getService(this, 1, pauseIntent, 0);

                final Intent nextIntent = new Intent(this, RadioService.class);
                nextIntent.setAction("com.welvelia.android.mobiletv.radio.action.NEXT");
                nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                final PendingIntent nextPendingIntent = PendingIntent.getService(this, 1, nextIntent, 0);

                final Intent previousIntent = new Intent(this, RadioService.class);
                previousIntent.setAction("com.welvelia.android.mobiletv.radio.action.PREVIOUS");
                previousIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                final PendingIntent previousPendingIntent = PendingIntent.getService(this, 1, previousIntent, 0);

                final Intent stopIntent = new Intent(this, RadioService.class);
                stopIntent.setAction("com.welvelia.android.mobiletv.radio.action.STOP");
                stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                final PendingIntent stopPendingIntent = PendingIntent.getService(this, 2, stopIntent, 0);

                mBuilder.setContent(contentView);

                contentView.setImageViewResource(R.id.notif_radio_pause, R.drawable.sfr_ic_media_pause);
                contentView.setOnClickPendingIntent(R.id.notif_radio_pause, pausePendingIntent);
                contentView.setOnClickPendingIntent(R.id.notif_radio_next, nextPendingIntent);
                contentView.setOnClickPendingIntent(R.id.notif_radio_previous, previousPendingIntent);
                contentView.setOnClickPendingIntent(R.id.notif_radio_disconnect, stopPendingIntent);

                mBuilder.setAutoCancel(false);
                mBuilder.setOngoing(true);

                notif = mBuilder.build();
                // The RemoteViews is kept on the notification so the logo thread and
                // updateNotificationState() can change it later.
                notif.contentView = contentView;

                // Launche le thread de maj de l'image de notification
                final Channel station = currentStation;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap radioThumb = null;
                        // Without a logo path, the notification is shown at once with the genre
                        // label.
                        if (station.logoPath != null) {
                            try {
                                final URL uri = new URL(ChannelManager.imageBaseUrl + station.logoPath);
                                final InputStream in = uri.openStream();
                                try {
                                    radioThumb = BitmapFactory.decodeStream(in);
                                } finally {
                                    in.close();
                                }
                                // notif is checked again because resetPlayback() may have cleared
                                // it while the logo was downloading.
                                if (radioThumb != null && notif != null && notif.contentView != null) {
                                    notif.contentView.setImageViewBitmap(R.id.notif_radio_image, radioThumb);
                                    notif.contentView.setViewVisibility(R.id.notif_radio_genre_image, View.GONE);
                                    notif.contentView.setViewVisibility(R.id.notif_radio_image, View.VISIBLE);
                                }
                            } catch (Exception e) {
                            }
                        }
                        synchronized (RadioService.this) {
                            if (notif != null) {
                                // The foreground notification is first posted from this thread, after
                                // the logo attempt; until then the service is not in the foreground.
                                startForeground(notificationId, notif);
                            }
                        }
                    }
                }).start();

            }
            if (remoteControlEnabled) {
                final ComponentName remoteControlReceiver = new ComponentName(this,
                        RadioIntentReceiver.class);
                final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                am.registerMediaButtonEventReceiver(remoteControlReceiver);
                final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setComponent(remoteControlReceiver);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                final PendingIntent mediaPendingIntent = PendingIntent.getBroadcast
                        (getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The client routes media button events to RadioIntentReceiver through this
                // broadcast PendingIntent.
                remoteControlClient = new RemoteControlClient(mediaPendingIntent);
                if (remoteControlClient != null) {
                    // Flags the remote control to receive different media buttons
                    remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                            | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
                }
                BitmapFactory.decodeResource(getResources(), R.drawable.vod_placeholder);
                final String genreTitle = getString(R.string.home_radio);
                try {
                    BitmapFactory.decodeFile(createPlaceholderPath(getApplicationContext(), genreTitle));
                } catch (Exception e) {
                }

                am.registerRemoteControlClient(remoteControlClient);

                // Focus is requested with a null listener, so focus changes are never reported
                // here. resetPlayback() abandons it with the same null listener.
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

                if (remoteControlClient != null) {
                    // The client reports PLAYING as soon as it is registered, even while the
                    // stream is still loading; updateNotificationState() corrects it later.
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }

                // Launche le thread de maj de l'image du remote control
                final Channel station = currentStation;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = null;

                        try {
                            final URL uri = new URL(ChannelManager.imageBaseUrl + station.logoPath);
                            final InputStream in = uri.openStream();
                            final Bitmap bitmapStation;
                            try {
                                bitmapStation = BitmapFactory.decodeStream(in);
                            } finally {
                                in.close();
                            }
                            final SFRTVApplication application = (SFRTVApplication) getApplication();
                            // Artwork is only built on API 17 and above; otherwise bitmap stays
                            // null and no metadata is applied.
                            if (bitmapStation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                if (application.getCastManager() == null || !application.getCastManager().isConnected()) {
                                    // The logo is padded with a black border on every side. For a
                                    // 200x100 logo, 150 gives 500x400, and 190 (when cast is
                                    // connected) gives 580x480.
                                    final int borderSize = 150;
                                    bitmap = Bitmap.createBitmap(bitmapStation.getWidth() + 2 * borderSize, bitmapStation.getHeight() + 2 *
                                            borderSize, bitmapStation.getConfig());
                                    final Canvas canvas = new Canvas(bitmap);
                                    canvas.drawColor(Color.BLACK);
                                    canvas.drawBitmap(bitmapStation, borderSize, borderSize, null);
                                } else {
                                    final int borderSize = 190;
                                    bitmap = Bitmap.createBitmap(bitmapStation.getWidth() + 2 * borderSize, bitmapStation.getHeight() + 2 *
                                            borderSize, bitmapStation.getConfig());
                                    final Canvas canvas = new Canvas(bitmap);
                                    canvas.drawColor(Color.BLACK);
                                    canvas.drawBitmap(bitmapStation, borderSize, borderSize, null);
                                }
                            }

                        } catch (Exception e) {
                            bitmap = null;
                        }
                        if (bitmap != null && remoteControlClient != null) {
                            final RemoteControlClient.MetadataEditor mediaMetadataEditor
                                    = remoteControlClient.editMetadata(false);
                            mediaMetadataEditor.putBitmap(
                                    RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
                            mediaMetadataEditor.putString(MediaMetadataRetriever
                                    .METADATA_KEY_TITLE, station.name);
                            mediaMetadataEditor.apply();
                        }
                    }
                }).start();

            }
            //fin api >= 14
            ((SFRTVApplication) getApplication()).getPlaybackLock().acquire("radioservice");
        }
        //fin du else du if (playbackstate = stopped)
    }

    /**
     * Met à jour la notification et le remote control selon l'état de lecture.
     */
    private void updateNotificationState() {
        //cas de la lecture lorsque : le playback est éteint ou en pause ou en chargement
        if (playbackState == PlaybackState.STOPPED
                || playbackState == PlaybackState.PAUSED
                || playbackState == PlaybackState.LOADING) {
            // LOADING shows the play icon, like a pause or stop.
            if (notificationEnabled) {
                if (notif != null) {
                    if (notif.contentView != null) {
                        notif.contentView.setImageViewResource(R.id.notif_radio_pause, R.drawable.sfr_ic_media_play);
                    }
                }
            }
            if (remoteControlEnabled) {
                if (remoteControlClient != null) {
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
            //cas de la lecture active
        } else if (playbackState == PlaybackState.PLAYING) {
            if (notificationEnabled) {
                if (notif != null) {
                    if (notif.contentView != null) {
                        notif.contentView.setImageViewResource(R.id.notif_radio_pause, R.drawable.sfr_ic_media_pause);
                    }
                }
            }
            if (remoteControlEnabled) {
                if (remoteControlClient != null) {
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }
            }
        }
        if (notificationEnabled) {
            if (notif != null) {
                // Reposting with the same id replaces the notification in place, so the changed
                // RemoteViews are shown. Nothing is posted before showNotification() has built
                // notif.
                startForeground(notificationId, notif);
            }
        }
    }

    /**
     * Cache la notification associée à la lecture.
     */
    private void resetPlayback() {

        // The remote control client is unregistered and audio focus abandoned only on API 14 and
        // above, where they were set up.
        if (remoteControlEnabled) {
            final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            am.unregisterRemoteControlClient(remoteControlClient);
            am.abandonAudioFocus(null);
            if (remoteControlClient != null) {
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                remoteControlClient = null;
            }
        }
        // stoppe le foreground.
        synchronized (this) {
            stopForeground(true);
            // notif is cleared so updateNotificationState() and the logo thread stop touching the
            // removed notification.
            notif = null;
        }
        ((SFRTVApplication) getApplication()).getPlaybackLock().release("radioservice");
    }

}
