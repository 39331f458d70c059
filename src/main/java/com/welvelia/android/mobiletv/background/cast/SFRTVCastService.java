/*
 * Runs the Android service that connects the app to a Google Cast receiver, launches or joins the
 * receiver application, and mirrors remote playback into an ongoing notification and a lock-screen
 * RemoteControlClient. connect builds a GoogleApiClient whose ConnectionCallbacks launch or join
 * the app, and CastAppCallback then creates the RemoteMediaPlayer and the custom
 * CastMessageChannel and registers their listeners. Player status updates are mapped onto the
 * PlaybackState scale and drive refreshPlaybackState. Metadata updates rebuild currentMedia in
 * onMediaStatusUpdated, which also starts a once-a-minute EPG refresh for live channels and calls
 * updateNotification. Most state lives in fields shared by these callbacks, and other components
 * learn of changes through broadcast intents sent only while uiAttached is false.
 */
package com.welvelia.android.mobiletv.background.cast;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.welvelia.android.mobiletv.AppConfig;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.mobiletv.data.contract.EpgContract;
import com.welvelia.android.mobiletv.data.db.ChannelTable;
import com.welvelia.android.mobiletv.data.db.EpgTable.ScheduleItem;
import com.welvelia.android.mobiletv.data.model.CastMedia;
import com.welvelia.android.mobiletv.data.model.CastMetadata;
import com.welvelia.android.mobiletv.data.model.TimeFormatter;
import com.welvelia.android.mobiletv.data.web.images.ImageUrlBuilder;
import com.welvelia.android.mobiletv.tracking.Tracker;
import com.welvelia.android.mobiletv.util.PreferenceUtils;
import com.welvelia.android.mobiletv.util.StringUtils;
import com.welvelia.android.mobiletv.view.tv.TvScreenState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SFRTVCastService extends Service {

    /**
     * Receiver application id, read through getCastAppId; onConnected uses it for both
     * launchApplication and joinApplication.
     */
    private static String castAppId = AppConfig.CAST_APP_ID;

    /**
     * Id of the foreground notification. updateNotification and refreshPlaybackState pass the same
     * id to startForeground, so each call replaces the one notification instead of adding another.
     */
    private static int NOTIFICATION_ID = 1001;

    /**
     * Returned by onBind; LocalBinder declares no members here, so a bound client receives only
     * this Binder object.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Lock-screen control client. updateNotification creates a new one on each call, and
     * clearNotificationAndSession drops it; it is only used when hasMediaSession is true.
     */
    private RemoteControlClient remoteControlClient;

    /**
     * Cast connection for the current device, null when there is none. connect replaces it, and
     * releaseApiClient, onConnectionFailed and a failed app launch set it to null.
     */
    com.google.android.gms.common.api.GoogleApiClient apiClient;

    /**
     * Media channel to the receiver, created once per session in CastAppCallback and dropped in
     * resetSession. isConnected requires it, so the service counts as connected only after the
     * receiver app was launched or joined.
     */
    RemoteMediaPlayer remoteMediaPlayer;

    private ConnectionFailedListener connectionFailedListener;

    private ConnectionCallbacks connectionCallbacks;

    private com.google.android.gms.cast.Cast.Listener castListener;

    /**
     * Device of the current session; connect compares it with the requested device to decide
     * whether the existing client can be reused.
     */
    CastDevice castDevice;

    MediaRouter.RouteInfo routeInfo;

    /**
     * Media parsed from the receiver's custom data in onMediaStatusUpdated; null until the first
     * valid metadata update and after every reset or load.
     */
    CastMedia currentMedia;

    /**
     * Set when the receiver reports status 403 with error code 6. While it is true, the status
     * listener ignores player-state updates; onMediaStatusUpdated and loadMedia clear it.
     */
    boolean receiverForbidden = false;

    /**
     * Last receiver error as mapped by onReceiverError, which resets it to -400 on every error and
     * sets -401 or -402 for the two combinations it recognises; read through getLastErrorCode.
     */
    int errorCode = -400;

    /**
     * Session id passed to connect. onConnected joins that session when it is non-null and
     * launches a new one otherwise, and a successful launch or join clears it.
     */
    private String requestedSessionId = null;

    /**
     * Session id returned by the last successful launch or join; connect reuses the live client
     * only when the requested id equals it.
     */
    private String appSessionId;

    /**
     * Receiver state that arrived through onStateChanged while currentMedia was null;
     * onMediaStatusUpdated applies it to the next media it parses.
     */
    JSONObject pendingState;

    /**
     * Service-side state on the PlaybackState scale of 1 to 6, separate from the Cast player's own
     * state numbers, which the status listener translates into it.
     */
    int playbackState = PlaybackState.IDLE;

    /**
     * Custom message channel used for start, stop, metadata, asset and presence messages; created
     * once per session alongside remoteMediaPlayer.
     */
    CastMessageChannel castMessageChannel;

    /**
     * Gates every notification change in updateNotification and refreshPlaybackState.
     */
    private boolean showNotification = true;

    /**
     * Each broadcast in this service is sent only while this is false.
     */
    boolean uiAttached = false;

    /**
     * Set by onTaskRemoved. The next connect that reuses the live session re-posts the
     * notification and clears the flag.
     */
    private boolean taskRemoved = false;

    /**
     * Set by checkAppStatus when the receiver app is not yet launched and its status is neither
     * casting nor connected; CastAppCallback then sends a start message once and clears it.
     */
    private boolean pendingRetry = false;

    /**
     * True once a start message was sent, a session was joined, or the receiver was found already
     * casting; it keeps checkAppStatus and CastAppCallback from sending start a second time.
     */
    private boolean appLaunched = false;

    /**
     * True after a launch or join succeeded; channel and asset messages and the stop message are
     * only sent while it is set. onConnected resets it for each new connection.
     */
    private boolean appStarted = false;

    /**
     * Set by onConnectionSuspended and cleared by onConnected; while it is set, disconnect does
     * not defer to a later onConnected.
     */
    private boolean connectionSuspended = false;

    /**
     * Set when disconnect is called while the client is still connecting; onConnected then calls
     * disconnect instead of launching or joining the app.
     */
    private boolean pendingDisconnect = false;

    /**
     * True on API 11 and above; controls whether the pause and disconnect buttons appear in the
     * notification.
     */
    private boolean hasPauseControl;

    /**
     * True on API 14 and above, where RemoteControlClient exists; gates all lock-screen control
     * work.
     */
    private boolean hasMediaSession;

    /**
     * Last channel id resolved by the live EPG task. Together with liveAssetId, it lets the task
     * skip the channel table scan while the channel stays the same.
     */
    String channelId;

    /**
     * Id of the local channel entry whose additional-info JSON matched channelId; used to query
     * the current program.
     */
    String liveAssetId;

    /**
     * Minute-by-minute live EPG refresh and its Timer, started in onMediaStatusUpdated for live
     * media and stopped by cancelLiveEpgTask.
     */
    private TimerTask liveEpgTask;

    private Timer liveEpgTimer;

    /**
     * Notification last built by updateNotification. refreshPlaybackState edits its contentView in
     * place and re-posts it, and the cover thread checks that it is still non-null before using
     * it.
     */
    private Notification notification;

    /**
     * Pixel size of the generated placeholder image; both the TextView and its FrameLayout slot
     * use it, giving a 453 by 272 bitmap.
     */
    private static int PLACEHOLDER_WIDTH = 453;

    private static int PLACEHOLDER_HEIGHT = 272;

    /**
     * Millisecond timestamp compared with the placeholder file's lastModified: files modified at
     * or before it are redrawn, and newer files are reused.
     */
    private static long PLACEHOLDER_MIN_TIME = 1392728757553L;

    /**
     * Cancels the task and the Timer that scheduled it.
     */
    private void cancelLiveEpgTask() {
        // Both references are nulled so onMediaStatusUpdated can test liveEpgTask for null and
        // build a fresh Timer, since a cancelled java.util.Timer cannot schedule again.
        if (liveEpgTask != null) {
            liveEpgTask.cancel();
            liveEpgTask = null;
        }
        if (liveEpgTimer != null) {
            liveEpgTimer.cancel();
            liveEpgTimer = null;
        }
    }

    /**
     * Picks a status string resource, in short or long form, from the playback state and the media
     * type (catchup, live, radio, vod, vod_trailer). A null type, an unlisted type or a state
     * outside 1 to 6 yields the unknown-state string. IDLE and BUFFERING both pick the interrupted
     * strings, LOADING picks the finished strings and STOPPED picks the loading strings. Example:
     * PLAYING with "live" and shortString true gives sfrtvcast_live_playing_short. Callers pass
     * getMediaTitle(), which returns the media type.
     */
    public static int getStatusStringId(int playbackState, String mediaSaasId, boolean shortString) {
        // This initial value is always overwritten, because every branch below assigns id.
        int id= R.string.sfrtvcast_catchup_interrupted_short;
        if (mediaSaasId == null) {
            id = R.string.sfrtvcast_unknown_state;
        } else {
            switch (playbackState) {
                case PlaybackState.IDLE:
                    if (mediaSaasId.equals("catchup")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_catchup_interrupted_short;
                        } else {
                            id = R.string.sfrtvcast_catchup_interrupted;
                        }
                    } else if (mediaSaasId.equals("live")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_live_interrupted_short;
                        } else {
                            id = R.string.sfrtvcast_live_interrupted;
                        }
                    } else if (mediaSaasId.equals("radio")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_radio_interrupted_short;
                        } else {
                            id = R.string.sfrtvcast_radio_interrupted;
                        }
                    } else if (mediaSaasId.equals("vod")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_vod_interrupted_short;
                        } else {
                            id = R.string.sfrtvcast_vod_interrupted;
                        }
                    } else if (mediaSaasId.equals("vod_trailer")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_trailer_interrupted_short;
                        } else {
                            id = R.string.sfrtvcast_trailer_interrupted;
                        }
                    } else {
                        id = R.string.sfrtvcast_unknown_state;
                    }
                    break;
                case PlaybackState.LOADING:
                    if (mediaSaasId.equals("catchup")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_catchup_finished_short;
                        } else {
                            id = R.string.sfrtvcast_catchup_finished;
                        }
                    } else if (mediaSaasId.equals("live")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_live_finished_short;
                        } else {
                            id = R.string.sfrtvcast_live_finished;
                        }
                    } else if (mediaSaasId.equals("radio")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_radio_finished_short;
                        } else {
                            id = R.string.sfrtvcast_radio_finished;
                        }
                    } else if (mediaSaasId.equals("vod")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_vod_finished_short;
                        } else {
                            id = R.string.sfrtvcast_vod_finished;
                        }
                    } else if (mediaSaasId.equals("vod_trailer")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_trailer_finished_short;
                        } else {
                            id = R.string.sfrtvcast_trailer_finished;
                        }
                    } else {
                        id = R.string.sfrtvcast_unknown_state;
                    }
                    break;
                case PlaybackState.PAUSED:
                    if (mediaSaasId.equals("catchup")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_catchup_stopped_short;
                        } else {
                            id = R.string.sfrtvcast_catchup_stopped;
                        }
                    } else if (mediaSaasId.equals("live")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_live_stopped_short;
                        } else {
                            id = R.string.sfrtvcast_live_stopped;
                        }
                    } else if (mediaSaasId.equals("radio")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_radio_stopped_short;
                        } else {
                            id = R.string.sfrtvcast_radio_stopped;
                        }
                    } else if (mediaSaasId.equals("vod")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_vod_stopped_short;
                        } else {
                            id = R.string.sfrtvcast_vod_stopped;
                        }
                    } else if (mediaSaasId.equals("vod_trailer")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_trailer_stopped_short;
                        } else {
                            id = R.string.sfrtvcast_trailer_stopped;
                        }
                    } else {
                        id = R.string.sfrtvcast_unknown_state;
                    }
                    break;
                case PlaybackState.STOPPED:
                    if (mediaSaasId.equals("catchup")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_catchup_loading_short;
                        } else {
                            id = R.string.sfrtvcast_catchup_loading;
                        }
                    } else if (mediaSaasId.equals("live")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_live_loading_short;
                        } else {
                            id = R.string.sfrtvcast_live_loading;
                        }
                    } else if (mediaSaasId.equals("radio")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_radio_loading_short;
                        } else {
                            id = R.string.sfrtvcast_radio_loading;
                        }
                    } else if (mediaSaasId.equals("vod")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_vod_loading_short;
                        } else {
                            id = R.string.sfrtvcast_vod_loading;
                        }
                    } else if (mediaSaasId.equals("vod_trailer")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_trailer_loading_short;
                        } else {
                            id = R.string.sfrtvcast_trailer_loading;
                        }
                    } else {
                        id = R.string.sfrtvcast_unknown_state;
                    }
                    break;
                case PlaybackState.BUFFERING:
                    if (mediaSaasId.equals("catchup")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_catchup_interrupted_short;
                        } else {
                            id = R.string.sfrtvcast_catchup_interrupted;
                        }
                    } else if (mediaSaasId.equals("live")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_live_interrupted_short;
                        } else {
                            id = R.string.sfrtvcast_live_interrupted;
                        }
                    } else if (mediaSaasId.equals("radio")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_radio_interrupted_short;
                        } else {
                            id = R.string.sfrtvcast_radio_interrupted;
                        }
                    } else if (mediaSaasId.equals("vod")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_vod_interrupted_short;
                        } else {
                            id = R.string.sfrtvcast_vod_interrupted;
                        }
                    } else if (mediaSaasId.equals("vod_trailer")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_trailer_interrupted_short;
                        } else {
                            id = R.string.sfrtvcast_trailer_interrupted;
                        }
                    } else {
                        id = R.string.sfrtvcast_unknown_state;
                    }
                    break;
                case PlaybackState.PLAYING:
                    if (mediaSaasId.equals("catchup")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_catchup_playing_short;
                        } else {
                            id = R.string.sfrtvcast_catchup_playing;
                        }
                    } else if (mediaSaasId.equals("live")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_live_playing_short;
                        } else {
                            id = R.string.sfrtvcast_live_playing;
                        }
                    } else if (mediaSaasId.equals("radio")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_radio_playing_short;
                        } else {
                            id = R.string.sfrtvcast_radio_playing;
                        }
                    } else if (mediaSaasId.equals("vod")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_vod_playing_short;
                        } else {
                            id = R.string.sfrtvcast_vod_playing;
                        }
                    } else if (mediaSaasId.equals("vod_trailer")) {
                        if (shortString) {
                            id = R.string.sfrtvcast_trailer_playing_short;
                        } else {
                            id = R.string.sfrtvcast_trailer_playing;
                        }
                    } else {
                        id = R.string.sfrtvcast_unknown_state;
                    }
                    break;
                default:
                    id = R.string.sfrtvcast_unknown_state;
                    break;
            }
        }
        return id;
    }

    public static String getCastAppId() {
        return castAppId;
    }

    /**
     * Renders the text centred in white over the genre background into a 453 by 272 PNG in the app
     * files directory and returns its absolute path. The file name comes from a hash of the text,
     * so the same text reuses the same file. Returns null only when the file cannot be created.
     */
    private static String createPlaceholderImagePath(Context context, String placeholderText) {
        File placeholderFile;
        String placeholderPath = null;
        String mediaHash = StringUtils.hash(placeholderText);
        placeholderFile = new File(context.getFilesDir().getAbsoluteFile(), "placeholdercast_" + mediaHash + ".png");
        // The image is redrawn when the file is missing or was written at or before
        // PLACEHOLDER_MIN_TIME; otherwise the cached file is returned as it is.
        if (!placeholderFile.exists() || placeholderFile.lastModified() <= PLACEHOLDER_MIN_TIME) {
            FileOutputStream fileOutputStream = null;
            try {
                placeholderFile.createNewFile();
            } catch (IOException e) {
                return placeholderPath;
            }
            // The second argument false makes the file readable by everyone, not only by the
            // owner.
            placeholderFile.setReadable(true, false);
            TextView tv = new TextView(context);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setTextColor(Color.WHITE);
            // Pixels, matching the pixel size returned by getDimensionPixelSize.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_placeholder_generated));
            tv.setText(placeholderText);
            // Up to three lines, ellipsized at the end, so long channel or section names fit the
            // fixed box.
            tv.setMaxLines(3);
            tv.setWidth(PLACEHOLDER_WIDTH);
            tv.setHeight(PLACEHOLDER_HEIGHT);
            tv.setBackgroundResource(R.drawable.fond_genre);
            tv.setGravity(Gravity.CENTER);
            // Hosting the TextView in a FrameLayout lets it be measured, laid out and drawn off
            // screen, without any window.
            FrameLayout fl = new FrameLayout(context);
            fl.setDrawingCacheEnabled(true);
            fl.addView(tv, new FrameLayout.LayoutParams(PLACEHOLDER_WIDTH, PLACEHOLDER_HEIGHT,
                    Gravity.CENTER));
            // UNSPECIFIED lets the layout take its child's fixed 453 by 272 size, and layout has
            // to run before the drawing cache can capture anything.
            fl.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            fl.layout(0, 0, fl.getMeasuredWidth(), fl.getMeasuredHeight());
            fl.invalidate();
            fl.buildDrawingCache();
            Bitmap bmp = fl.getDrawingCache();
            // The PNG is only written when the drawing cache produced a bitmap.
            if (bmp != null) {
                try {
                    fileOutputStream = new FileOutputStream(placeholderFile);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                } catch (Exception e1) {
                    // A failed write removes the partially written file.
                    placeholderFile.delete();
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        placeholderPath = placeholderFile.getAbsolutePath();
        return placeholderPath;
    }

    /**
     * Returns a new bitmap enlarged by margin on every side, black around the original. Example:
     * 453 by 272 with margin 190 becomes 833 by 652, with the original drawn at (190, 190).
     */
    private static Bitmap addBitmapMargin(Bitmap originalBitmap, int margin) {
        Bitmap marginBitmap = Bitmap.createBitmap(originalBitmap.getWidth() + margin * 2, originalBitmap.getHeight() + margin * 2, originalBitmap.getConfig());
        Canvas canvas = new Canvas(marginBitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(originalBitmap, margin, margin, null);
        return marginBitmap;
    }

    /**
     * Drops all per-session media state. The media namespace callbacks are removed first, while
     * apiClient and the player's namespace are still reachable. Then the player, message channel,
     * media and buffered state are nulled and the live EPG timer is stopped. apiClient and
     * castDevice are left alone; releaseApiClient handles the client.
     */
    final void resetSession() {
        if (remoteMediaPlayer != null && apiClient != null) {
            try {
                com.google.android.gms.cast.Cast.CastApi.removeMessageReceivedCallbacks(apiClient, remoteMediaPlayer.getNamespace());
            } catch (IOException e) {
            }
        }
        remoteMediaPlayer = null;
        castMessageChannel = null;
        currentMedia = null;
        pendingState = null;
        cancelLiveEpgTask();
    }

    /**
     * Seeks the receiver stream to the given position. The callback only reads the result status,
     * and a missing player or client throws into the catch here.
     */
    public final void seek(long streamPosition) {
        try {
            remoteMediaPlayer.seek(apiClient, streamPosition).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result response) {
                    RemoteMediaPlayer.MediaChannelResult result = (RemoteMediaPlayer.MediaChannelResult) response;
                    Status status = null;
                    if (result != null) {
                        status = result.getStatus();
                    }
                    if (status != null) {
                        status.isSuccess();
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    public final void setRouteInfo(MediaRouter.RouteInfo routeInfo) {
        this.routeInfo = routeInfo;
    }

    /**
     * Starts or reuses a session. When the client is already connected to the same device with the
     * same session id, nothing reconnects: the app status is checked, the notification is
     * re-posted if the task was removed, and the session-started broadcast is sent. Otherwise a
     * new Cast listener and callbacks are built and a new GoogleApiClient connects, and
     * onConnected continues from there. A null device only clears castDevice.
     */
    public final void connect(CastDevice device, String strSessionId) {
        // Stored before the comparison so onConnected can read it once the new client has
        // connected.
        requestedSessionId = strSessionId;
        if (apiClient != null && apiClient.isConnected() && appSessionId != null && castDevice != null && appSessionId.equals(requestedSessionId) && castDevice.equals(device)) {
            checkAppStatus();
            if (taskRemoved) {
                updateNotification();
                taskRemoved = false;
            }
            if (!uiAttached) sendBroadcast(new Intent("com.welvelia.android.mobiletv.cast.action.CAST_SESSION_STARTED"));
        } else {
            castDevice = device;
            if (castDevice != null) {
                castListener = null;
                connectionCallbacks = null;
                connectionFailedListener = null;
                castListener = new com.google.android.gms.cast.Cast.Listener() {

                    @Override
                    public void onApplicationStatusChanged() {
                        checkAppStatus();
                    }

                    @Override
                    public void onApplicationDisconnected(int i) {
                        Tracker.logValue("ws_cc_disconnect_app", (long) i);
                        if(i  == 0){
                            return;
                        }

                        clearNotificationAndSession(true);
                        resetSession();
                        releaseApiClient();

                        castDevice = null;
                        routeInfo = null;
                        currentMedia = null;
                        pendingState = null;
                        if (!uiAttached) sendBroadcast(new Intent("com.welvelia.android.mobiletv.cast.action.CAST_APPLICATION_DISCONNECTED"));
                    }

                    @Override
                    public void onVolumeChanged() {
                        if (!uiAttached) sendBroadcast(new Intent("com.welvelia.android.mobiletv.cast.action.CAST_VOLUME_CHANGED"));
                    }
                };
                connectionCallbacks = new ConnectionCallbacks();
                connectionFailedListener = new ConnectionFailedListener();
                // The listener is bound to this device through the Cast options, so its callbacks
                // concern only this session.
                com.google.android.gms.cast.Cast.CastOptions.Builder apiOptionsBuilder = com.google.android.gms.cast.Cast.CastOptions.builder(castDevice, castListener);
                apiOptionsBuilder.setVerboseLoggingEnabled(true);
                apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this).addApi(com.google.android.gms.cast.Cast.API, apiOptionsBuilder.build()).addConnectionCallbacks(connectionCallbacks).addOnConnectionFailedListener(connectionFailedListener).build();
                apiClient.connect();
            }
        }
    }

    /**
     * Clears the notification, session, client and device when the client cannot connect, leaving
     * the service ready for a fresh connect.
     */
    private final class ConnectionFailedListener implements com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
            clearNotificationAndSession(true);
            if (apiClient != null) {
                resetSession();
                if (apiClient.isConnected()) {
                    apiClient.disconnect();
                }
                apiClient = null;
            }
            castDevice = null;
        }

    }

    private final class ConnectionCallbacks implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnectionSuspended(int cause) {
            connectionSuspended = true;
            clearNotificationAndSession(true);
            resetSession();
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            if (pendingDisconnect) {
                disconnect();
            } else {
                appStarted = false;
                connectionSuspended = false;
                try {
                    if (apiClient != null && getCastAppId() != null) {
                        appLaunched = false;
                        if (requestedSessionId != null) {
                            com.google.android.gms.cast.Cast.CastApi.joinApplication(apiClient, getCastAppId(), requestedSessionId).setResultCallback(new CastAppCallback());
                            // Joining counts as already launched, so no start message is sent
                            // later for a joined session.
                            appLaunched = true;
                        } else {
                            com.google.android.gms.cast.Cast.CastApi.launchApplication(apiClient, getCastAppId()).setResultCallback(new CastAppCallback());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Finishes a launch or join. On success it creates the media player and message channel once,
     * registers them as message receivers, records the session id, decides whether a start message
     * is still needed, and asks for a media status so the listeners fire. On failure it broadcasts
     * the failure and releases the session, client and device.
     */
    private final class CastAppCallback implements ResultCallback {

        @Override
        public void onResult(Result result) {
            com.google.android.gms.cast.Cast.ApplicationConnectionResult appConnectionResult = (com.google.android.gms.cast.Cast.ApplicationConnectionResult) result;
            if (appConnectionResult != null) {
                Status status = null;
                if (appConnectionResult.getStatus() != null) {
                    status = appConnectionResult.getStatus();
                }
                if (status != null && status.isSuccess()) {

                    appStarted = true;
                    String castSessionId = appConnectionResult.getSessionId();
                    String castAppStatus = appConnectionResult.getApplicationStatus();

                    // init remote media player and register observers
                    if (remoteMediaPlayer == null) {
                        remoteMediaPlayer = new RemoteMediaPlayer();

                        // Translates Cast player states into PlaybackState: 0 gives IDLE, 1 gives
                        // LOADING, BUFFERING or IDLE depending on the idle reason, 2 gives
                        // PLAYING, 3 gives PAUSED or STOPPED, and 4 gives STOPPED. States 0 and 1
                        // remove the notification, and states 2 to 4 refresh it.
                        remoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
                            @Override
                            public void onStatusUpdated() {
                                int applicationPlayerState;
                                if (remoteMediaPlayer != null && remoteMediaPlayer.getMediaStatus() != null) {
                                    applicationPlayerState = remoteMediaPlayer.getMediaStatus().getPlayerState();
                                    if (remoteMediaPlayer.getMediaInfo() != null) {
                                    }
                                    // After the receiver reported a 403, the state stays frozen at
                                    // PLAYING until receiverForbidden is cleared.
                                    if (receiverForbidden) return;

                                    switch (applicationPlayerState) {

                                        case 0:
                                            playbackState = PlaybackState.IDLE;
                                            clearNotificationAndSession(true);
                                            break;

                                        case 1:
                                            // Idle reason 1 maps to LOADING, reason 3 maps to
                                            // BUFFERING, and any other reason maps to IDLE. Every
                                            // branch ends with the notification and session
                                            // cleared.
                                            if (remoteMediaPlayer.getMediaStatus().getIdleReason() == 1) {
                                                playbackState = PlaybackState.LOADING;
                                                clearNotificationAndSession(true);
                                            } else if (remoteMediaPlayer.getMediaStatus().getIdleReason() == 3) {
                                                playbackState = PlaybackState.BUFFERING;
                                            } else {
                                                playbackState = PlaybackState.IDLE;
                                            }
                                            clearNotificationAndSession(true);
                                            break;

                                        case 2:
                                            playbackState = PlaybackState.PLAYING;
                                            refreshPlaybackState();
                                            break;

                                        case 3:
                                            // A pause that follows LOADING, BUFFERING or STOPPED
                                            // becomes STOPPED, and a pause after PLAYING, PAUSED
                                            // or IDLE becomes PAUSED. Example: a service state of
                                            // 6 followed by player state 3 stays 6.
                                            if (playbackState != PlaybackState.PLAYING && playbackState != PlaybackState.PAUSED && playbackState != PlaybackState.IDLE && playbackState != 0) {
                                                playbackState = PlaybackState.STOPPED;
                                            } else {
                                                playbackState = PlaybackState.PAUSED;
                                            }
                                            refreshPlaybackState();
                                            break;

                                        case 4:
                                            playbackState = PlaybackState.STOPPED;
                                            refreshPlaybackState();
                                            break;

                                    }
                                    if (!uiAttached) sendBroadcast(new Intent("com.welvelia.android.mobiletv.cast.action.CAST_PLAYER_STATE_CHANGED"));
                                }
                            }
                        });

                        // Each metadata change rebuilds currentMedia and the notification through
                        // onMediaStatusUpdated.
                        remoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {

                            @Override
                            public void onMetadataUpdated() {
                                onMediaStatusUpdated();
                            }
                        });

                        // Routes messages on the media namespace to the player; without this
                        // registration, its status and metadata callbacks receive nothing.
                        if (remoteMediaPlayer != null && apiClient != null) {
                            try {
                                com.google.android.gms.cast.Cast.CastApi.setMessageReceivedCallbacks(apiClient, remoteMediaPlayer.getNamespace(), remoteMediaPlayer);
                            } catch (Exception e) {
                            }
                        }

                    }

                    if (castMessageChannel == null) {
                        castMessageChannel = new CastMessageChannel();
                        castMessageChannel.listeners.add(new CastMessageChannel.Listener() {

                            @Override
                            public void onPresenceConfirmed() {
                                if (!uiAttached) sendBroadcast(new Intent("com.welvelia.android.mobiletv.cast.action.ACTION_CAST_CONFIRM_PRESENCE"));
                            }

                            @Override
                            public void onStateChanged(JSONObject jsonState) {
                                if (currentMedia != null) {
                                    currentMedia.updateState(jsonState);
                                    if (!uiAttached) sendBroadcast(new Intent("com.welvelia.android.mobiletv.cast.action.ACTION_CAST_VM_STATE_CHANGED"));
                                } else {
                                    pendingState = jsonState;
                                }
                            }

                            @Override
                            public void onReceiverError(JSONObject jsonState) {
                                int receiverState;
                                errorCode = -400;
                                if(jsonState != null){
                                    try {
                                        receiverState = -1;
                                        if(jsonState.has("status")){
                                            receiverState = jsonState.getInt("status");
                                        }
                                        int playerState = -1;
                                        if(jsonState.has("errorCode")){
                                            playerState = jsonState.getInt("errorCode");
                                        }
                                        if(playerState == 6){
                                            if(receiverState == 0
                                                    || receiverState == 6){
                                                errorCode = -402;
                                            }
                                            else if(receiverState == 403){
                                                receiverForbidden = true;
                                                errorCode = -401;
                                                if(playbackState != PlaybackState.PLAYING){
                                                    playbackState = PlaybackState.PLAYING;
                                                    refreshPlaybackState();
                                                    if(!uiAttached) sendBroadcast(new Intent("com.welvelia.android.mobiletv.cast.action.CAST_PLAYER_STATE_CHANGED"));
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                                // The error broadcast is sent for every receiver error, recognised
                                // or not.
                                if(!uiAttached) sendBroadcast(new Intent("com.welvelia.android.mobiletv.cast.action.ACTION_CAST_RECEIVER_ERROR"));
                            }
                        });
                        if (castMessageChannel != null && apiClient != null) {
                            try {
                                com.google.android.gms.cast.Cast.CastApi.setMessageReceivedCallbacks(apiClient, CastMessageChannel.getNamespace(), castMessageChannel);
                            } catch (Exception e) {
                            }
                        }
                    }

                    // The launch or join result supplies the session id that connect compares
                    // later requests against.
                    appSessionId = castSessionId;
                    requestedSessionId = null;
                    String compareString = getString(R.string.cast_app_status_casting);
                    // A null status or the casting status means the receiver is already playing,
                    // so no start is needed. Otherwise a retry recorded by checkAppStatus sends
                    // start once here.
                    if (castAppStatus == null || castAppStatus.equals(compareString)) {
                        appLaunched = true;
                        pendingRetry = false;
                    } else if (pendingRetry) {
                        if (castMessageChannel != null && apiClient != null && !appLaunched) {
                            castMessageChannel.sendStart(apiClient);
                            appLaunched = true;
                        }
                        pendingRetry = false;
                    }

                    // Pulls the current media status so the status and metadata listeners fill in
                    // playbackState and currentMedia, including for a joined session that is
                    // already playing.
                    requestStatusUpdate();

                    if (!uiAttached) sendBroadcast(new Intent("com.welvelia.android.mobiletv.cast.action.CAST_SESSION_STARTED"));

                } else {
                    // The failure path mirrors onConnectionFailed and adds the start-failed
                    // broadcast.
                    if (!uiAttached) sendBroadcast(new Intent("com.welvelia.android.mobiletv.cast.action.CAST_SESSION_START_FAILED"));
                    clearNotificationAndSession(true);
                    if (apiClient != null) {
                        resetSession();
                        if (apiClient.isConnected()) {
                            apiClient.disconnect();
                        }
                        apiClient = null;
                    }
                    castDevice = null;
                }
            }
        }

    }

    /**
     * Loads the media on the receiver with autoplay from startPosition in milliseconds.
     * currentMedia, pendingState and the forbidden flag are cleared first so the next metadata
     * update builds fresh media. The result callback only logs tracking events, using whatever
     * media that update has set by then.
     */
    public final void loadMedia(final com.google.android.gms.cast.MediaInfo mediaInfo, int startPosition) {
        try {
            currentMedia = null;
            pendingState = null;
            receiverForbidden = false;
            remoteMediaPlayer.load(apiClient, mediaInfo, true, startPosition).setResultCallback(new ResultCallback() {

                        @Override
                        public void onResult(Result response) {
                            RemoteMediaPlayer.MediaChannelResult result = (RemoteMediaPlayer.MediaChannelResult) response;
                            if(result != null
                               && result.getStatus() != null
                               && !result.getStatus().isSuccess()){
                                if(currentMedia != null){
                                    Tracker.logError("ws_cc_cast", currentMedia.getType());
                                }
                            } else {
                                if (currentMedia != null) {
                                    Tracker.logEvent("ws_cc_cast", currentMedia.getType());
                                }
                            }
                        }
                    }
            );
        } catch (Exception e) {
        }
    }

    /**
     * Sets the device volume for values in (0, 1] and mutes for values at or below 0; values above
     * 1 change nothing. Example: 0.3 sets 0.3, and -0.1 mutes.
     */
    public final void setVolume(Double volume) {
        try {
            if (remoteMediaPlayer != null) {
                if (volume <= 1 && volume > 0)
                    com.google.android.gms.cast.Cast.CastApi.setVolume(apiClient, volume.doubleValue());
                else if (volume <= 0) com.google.android.gms.cast.Cast.CastApi.setMute(apiClient, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends only after a launch or join succeeded; any failure of the send is swallowed.
     */
    public final void sendChannelMessage(String message) {
        try {
            if (appStarted) {
                castMessageChannel.sendMessage(apiClient, message);
            }
        } catch (Exception e) {
        }
    }

    public final void setMuted(boolean muted) {
        try {
            if (!muted) remoteMediaPlayer.pause(apiClient);
            else remoteMediaPlayer.play(apiClient);
        } catch (Exception e) {
        }
    }

    public final CastMedia getCurrentMedia() {
        return currentMedia;
    }

    /**
     * Same guard as sendChannelMessage, but through the channel's asset message.
     */
    public final void sendAssetMessage(String message) {
        try {
            if (appStarted) {
                castMessageChannel.sendAssetMessage(apiClient, message);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Binder type handed to bound clients; it declares no accessors here.
     */
    public final class LocalBinder extends Binder {
    }

    /**
     * Undoes what updateNotification set up. On API 14 and above it unregisters the remote control
     * client, gives up audio focus and marks the client stopped. With clearSession it also leaves
     * the foreground, which removes the notification, and unregisters castservice from the
     * application registry. onTaskRemoved passes false so the notification stays.
     */
    public final void clearNotificationAndSession(boolean clearSession) {
        if (hasMediaSession) {
            AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            am.unregisterRemoteControlClient(remoteControlClient);
            am.abandonAudioFocus(null);
            if (remoteControlClient != null) {
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                remoteControlClient = null;
            }
        }
        if (clearSession) {
            stopForeground(true);
            notification = null;
            ((SFRTVApplication) getApplication()).getServiceRegistry().unregister("castservice");
        }
    }

    /**
     * Returns the media type, not a title, or an empty string when no media is set; the status
     * strings are chosen from this value.
     */
    public final String getMediaTitle() {
        return (currentMedia != null) ? currentMedia.getType() : "";
    }

    /**
     * Ends the session. While the client is still connecting and not suspended, the call is
     * deferred: pendingDisconnect makes onConnected call back here. Otherwise a stop message is
     * sent if the app started, the receiver app is stopped, and all session state, the client, the
     * device and the route are released.
     */
    public final void disconnect() {
        if (apiClient != null && !apiClient.isConnected()) {
            // After a suspension no deferral is kept, so a later onConnected launches or joins
            // normally.
            if (!connectionSuspended) pendingDisconnect = true;
            else pendingDisconnect = false;
        } else {
            pendingDisconnect = false;
            try {
                if (appStarted && castMessageChannel != null) {
                    castMessageChannel.sendStop(apiClient);
                }
                com.google.android.gms.cast.Cast.CastApi.stopApplication(apiClient).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result response) {
                        Status result = (Status) response;
                        if (result != null) {
                            result.isSuccess();
                        }
                    }
                });
            } catch (Exception e) {
            }
            // Runs whether or not the stop calls above succeeded, since their failures are
            // swallowed.
            resetSession();
            releaseApiClient();

            castDevice = null;
            routeInfo = null;
            currentMedia = null;
            pendingState = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Service-side playback states, numbered 1 to 6 with no zero; getStatusStringId,
     * refreshPlaybackState and the status listener all switch on them.
     */
    public static final class PlaybackState {

        public static final int IDLE = 1;

        public static final int LOADING = 2;

        public static final int BUFFERING = 3;

        public static final int PLAYING = 4;

        public static final int PAUSED = 5;

        public static final int STOPPED = 6;

        private static final int[] VALUES = { IDLE, LOADING, BUFFERING, PLAYING, PAUSED, STOPPED };

        /**
         * Returns a copy so callers cannot change the shared array.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected PlaybackState() {
        }

    }

    /**
     * True only when the client is connected and a media player exists, which happens after a
     * successful launch or join.
     */
    public final boolean isConnected() {
        return apiClient != null && apiClient.isConnected() && remoteMediaPlayer != null;
    }

    /**
     * True while the client is connecting and also once it is connected.
     */
    public final boolean isConnecting() {
        return apiClient != null && (apiClient.isConnected() || apiClient.isConnecting());
    }

    /**
     * Disconnects a client that is connected, then drops the reference in every case.
     */
    public final void releaseApiClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
        apiClient = null;
    }

    public final int getPlaybackState() {
        return playbackState;
    }

    public final String getSessionAppId() {
        return appSessionId;
    }

    @Override
    public void onCreate() {
        hasPauseControl = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) hasPauseControl = true;
        hasMediaSession = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) hasMediaSession = true;
        clearNotificationAndSession(true);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        clearNotificationAndSession(true);
        try {
            if (apiClient != null) com.google.android.gms.cast.Cast.CastApi.stopApplication(apiClient);
        } catch (Exception e) {
        }
        resetSession();
        releaseApiClient();

        castDevice = null;
        routeInfo = null;
        currentMedia = null;
        pendingState = null;
        super.onDestroy();
    }

    /**
     * Builds the ongoing notification and the lock-screen controls for currentMedia. With no
     * media, or in IDLE, LOADING or BUFFERING, it removes both and returns. The layout is chosen
     * by media type, and a background thread downloads the cover and then calls startForeground,
     * so the notification appears only after that attempt. On API 14 and above, a
     * RemoteControlClient gets the title, status and placeholder artwork at once, and a second
     * thread swaps in the downloaded cover.
     */
    public final void updateNotification() {
        String castDeviceName = getString(R.string.default_cast_device_name);
        if (castDevice != null) { castDeviceName = castDevice.getFriendlyName(); }
        if (currentMedia == null || playbackState == PlaybackState.IDLE || playbackState == PlaybackState.LOADING || playbackState == PlaybackState.BUFFERING) {
            clearNotificationAndSession(true);
            return;
        }

        // A null type becomes empty, which falls through to the generic branches below.
        String mediaSaasId = (currentMedia.getType() != null) ? currentMedia.getType() : "";
        String mediaTitle = currentMedia.getTitle();
        final String coverUrl = currentMedia.getCoverUrl();

        final Bitmap[] notificationCoverBitmap = new Bitmap[1];

        final SFRTVApplication app = (SFRTVApplication) getApplication();

        if (showNotification) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

            notificationBuilder.setSmallIcon(R.drawable.icn_notification_sfrtv);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_chromecast_view);
            Intent intent;
            // Each type gets its own deep link and its own header. Radio, catchup, live and
            // unknown types show a text label, while vod and trailers show the vod placeholder
            // image instead.
            if (mediaSaasId.equals("radio")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sfrtv://main/radio/googlecast"));
                remoteViews.setTextViewText(R.id.notif_gcast_genre_image, getString(R.string.home_radio));
                remoteViews.setViewVisibility(R.id.notif_gcast_genre_image, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.notif_gcast_image, View.GONE);
            } else if (mediaSaasId.equals("vod") || mediaSaasId.equals("vod_trailer") || mediaSaasId.equals("catchup")) {
                if (mediaSaasId.equals("catchup")) {
                    remoteViews.setTextViewText(R.id.notif_gcast_genre_image, getString(R.string.home_catchup));
                    remoteViews.setViewVisibility(R.id.notif_gcast_genre_image, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.notif_gcast_image, View.GONE);
                } else {
                    remoteViews.setImageViewResource(R.id.notif_gcast_image, R.drawable.vod_placeholder);
                    remoteViews.setViewVisibility(R.id.notif_gcast_genre_image, View.GONE);
                    remoteViews.setViewVisibility(R.id.notif_gcast_image, View.VISIBLE);
                }
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sfrtv://main/vod/googlecast"));
            } else if (mediaSaasId.equals("live")) {
                String tvName;
                if (currentMedia != null && currentMedia.getChannelName() != null && !currentMedia.getChannelName().equals("")) {
                    tvName = currentMedia.getChannelName();
                } else {
                    tvName = getString(R.string.home_tv);
                }
                remoteViews.setTextViewText(R.id.notif_gcast_genre_image, tvName);
                remoteViews.setViewVisibility(R.id.notif_gcast_genre_image, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.notif_gcast_image, View.GONE);
                // Marks the in-app TV screen inactive while the live stream plays on the receiver.
                TvScreenState.setActive(app, false);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sfrtv://main/tv"));
            } else {
                remoteViews.setTextViewText(R.id.notif_gcast_genre_image, getString(R.string.app_name));
                remoteViews.setViewVisibility(R.id.notif_gcast_genre_image, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.notif_gcast_image, View.GONE);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sfrtv://main/home"));
            }

            if (hasPauseControl) {
                remoteViews.setViewVisibility(R.id.notif_gcast_pause, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.notif_gcast_disconnect, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.notif_gcast_pause, View.GONE);
                remoteViews.setViewVisibility(R.id.notif_gcast_disconnect, View.GONE);
            }

            // NEW_TASK is required to start an activity from a service context, and CLEAR_TOP
            // brings an existing instance of the target forward.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));

            // The play/pause and disconnect buttons send intents back to this service, where
            // onStartCommand handles them.
            Intent playPauseIntent = new Intent(SFRTVCastService.this, SFRTVCastService.class);
            playPauseIntent.setAction("com.welvelia.android.mobiletv.cast.action.CAST_PLAY_PAUSE");
            playPauseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent playPausePendingIntent = PendingIntent.getService(SFRTVCastService.this, 1, playPauseIntent, 0);

            Intent disconnectIntent = new Intent(SFRTVCastService.this, SFRTVCastService.class);
            disconnectIntent.setAction("com.welvelia.android.mobiletv.cast.action.CAST_DISCONNECT");
            disconnectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent disconnectPendingIntent = PendingIntent.getService(SFRTVCastService.this, 2, disconnectIntent, 0);

            notificationBuilder.setContent(remoteViews);

            remoteViews.setImageViewResource(R.id.notif_gcast_pause, R.drawable.sfr_ic_media_pause);
            remoteViews.setTextViewText(R.id.notif_gcast_item_title, mediaTitle);
            // The short status string is used as a format with the device name as its argument.
            // Example: PLAYING with live media formats sfrtvcast_live_playing_short with the
            // device's friendly name.
            remoteViews.setTextViewText(R.id.notif_gcast_text_info, String.format(getString(getStatusStringId(playbackState, getMediaTitle(), true)), castDeviceName));
            remoteViews.setOnClickPendingIntent(R.id.notif_gcast_pause, playPausePendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.notif_gcast_disconnect, disconnectPendingIntent);
            notificationBuilder.setAutoCancel(false).setOngoing(true);
            notification = notificationBuilder.build();
            // The content view is kept on the notification so refreshPlaybackState and the cover
            // thread can edit it later.
            notification.contentView = remoteViews;

            // The network access runs off the calling thread. A null or unreachable cover still
            // ends in startForeground, with the text layout left in place.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Bitmap bitmapCover = null;
                    if (coverUrl != null) {
                        try {
                            URL url = new URL(coverUrl);
                            InputStream coverStream = url.openStream();
                            try {
                                bitmapCover = BitmapFactory.decodeStream(coverStream);
                            } finally {
                                coverStream.close();
                            }

                            // clearNotificationAndSession may have nulled the notification in the
                            // meantime, in which case the downloaded bitmap is not used.
                            if (bitmapCover != null && notification != null && notification.contentView != null) {
                                notification.contentView.setImageViewBitmap(R.id.notif_gcast_image, bitmapCover);
                                notification.contentView.setViewVisibility(R.id.notif_gcast_genre_image, View.GONE);
                                notification.contentView.setViewVisibility(R.id.notif_gcast_image, View.VISIBLE);
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (notification != null) {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                }
            }).start();
        }

        if (hasMediaSession) {
            ComponentName componentName = new ComponentName(this, SFRTVCastRemoteControlEventReceiver.class);
            AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            // Media button presses reach SFRTVCastRemoteControlEventReceiver through this
            // registration and the pending intent below.
            am.registerMediaButtonEventReceiver(componentName);

            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(componentName);
            mediaButtonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteControlClient = new RemoteControlClient(mediaPendingIntent);
            if (remoteControlClient != null) remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
            // Immediate artwork: vod and trailers use the vod placeholder, padded by 190 pixels on
            // large screens, and other types use a generated text placeholder from
            // createPlaceholderImagePath.
            Bitmap vodPlaceholder = BitmapFactory.decodeResource(this.getResources(), R.drawable.vod_placeholder);


            if (mediaSaasId.equals("vod") || mediaSaasId.equals("vod_trailer")) {
                if (app != null && app.getDisplayProfile() != null && app.getDisplayProfile().isLargeScreen()) {
                    vodPlaceholder = addBitmapMargin(vodPlaceholder, 190);
                }
                notificationCoverBitmap[0] = vodPlaceholder;
            } else {
                String cideoImage;
                if (mediaSaasId.equals("catchup")) {
                    cideoImage = getString(R.string.home_catchup);
                } else if (mediaSaasId.equals("radio")) {
                    cideoImage = getString(R.string.home_radio);
                } else if (mediaSaasId.equals("live")) {
                    if (currentMedia != null && currentMedia.getChannelName() != null && !currentMedia.getChannelName().equals("")) {
                        cideoImage = currentMedia.getChannelName();
                    } else {
                        cideoImage = getString(R.string.home_tv);
                    }
                } else {
                    cideoImage = getString(R.string.app_name);
                }
                try {
                    // Any failure here leaves the artwork null.
                    notificationCoverBitmap[0] = BitmapFactory.decodeFile(createPlaceholderImagePath(getApplicationContext(), cideoImage));
                } catch (Exception ex) {
                }
            }
            if (remoteControlClient != null) {
                remoteControlClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mediaTitle).putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, String.format(getString(getStatusStringId(playbackState, getMediaTitle(), true)), castDeviceName)).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, notificationCoverBitmap[0]).apply();
            }

            am.registerRemoteControlClient(remoteControlClient);
            // Requests transient, duckable focus on the music stream; clearNotificationAndSession
            // abandons it.
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

            if (remoteControlClient != null) remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

            final String mediaType = mediaSaasId;

            // Replaces the placeholder artwork with the real cover once it downloads. A null
            // coverUrl makes the URL constructor throw, which leaves cover null. On large screens
            // vod, trailers and radio are padded by 190 pixels; on other screens only radio is
            // padded, by 150.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Bitmap cover = null;

                    try {
                        URL url = new URL(coverUrl);
                        InputStream coverStream = url.openStream();
                        try {
                            cover = BitmapFactory.decodeStream(coverStream);
                        } finally {
                            coverStream.close();
                        }
                        SFRTVApplication sfrtvApp = (SFRTVApplication) getApplication();
                        if (cover != null) {
                            if (sfrtvApp.getDisplayProfile() != null && sfrtvApp.getDisplayProfile().isLargeScreen() && (mediaType.equals("vod") || mediaType.equals("vod_trailer") || mediaType.equals("radio"))) {
                                cover = addBitmapMargin(cover, 190);
                            } else if (mediaType.equals("radio")) {
                                cover = addBitmapMargin(cover, 150);
                            }
                        }
                    } catch (Exception e) {
                        cover = null;
                    }

                    // The client may have been cleared while the download ran, so it is checked
                    // again here.
                    if (cover != null && remoteControlClient != null) {
                        remoteControlClient.editMetadata(false).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, cover).apply();
                    }
                }
            }).start();

        }
        ((SFRTVApplication) getApplication()).getServiceRegistry().register("castservice");
    }

    /**
     * Pushes the current playbackState into the existing notification and remote control client
     * without rebuilding them. The status line is reformatted with the device name, and the button
     * icon and client state follow the switch below. startForeground then re-posts the
     * notification so the edited RemoteViews show. Nothing changes on screen while
     * updateNotification has not built a notification.
     */
    public final void refreshPlaybackState() {
        int statusStringId = getStatusStringId(playbackState, getMediaTitle(), true);
        if (showNotification && notification != null && notification.contentView != null) {
            notification.contentView.setImageViewResource(R.id.notif_gcast_pause, R.drawable.sfr_ic_media_play);
            if (castDevice != null) {
                notification.contentView.setTextViewText(R.id.notif_gcast_text_info, String.format(getString(statusStringId), castDevice.getFriendlyName()));
            }
        }
        if (hasMediaSession && remoteControlClient != null) {
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            if (castDevice != null) {
                remoteControlClient.editMetadata(false).putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, String.format(getString(statusStringId), castDevice.getFriendlyName())).apply();
            }
        }
        // PLAYING shows the pause icon and PLAYSTATE_PLAYING. Every other listed state shows the
        // play icon and PLAYSTATE_PAUSED, overriding the values set above.
        switch (playbackState) {
            case PlaybackState.IDLE:
            case PlaybackState.LOADING:
            case PlaybackState.BUFFERING:
            case PlaybackState.PAUSED:
            case PlaybackState.STOPPED:
                if (showNotification && notification != null && notification.contentView != null) {
                    notification.contentView.setImageViewResource(R.id.notif_gcast_pause, R.drawable.sfr_ic_media_play);
                }
                if (hasMediaSession && remoteControlClient != null) {
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                }
                break;
            case PlaybackState.PLAYING:
                if (showNotification && notification != null && notification.contentView != null) {
                    notification.contentView.setImageViewResource(R.id.notif_gcast_pause, R.drawable.sfr_ic_media_pause);
                }
                if (hasMediaSession && remoteControlClient != null) {
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }
                break;
            default:
                break;
        }
        if (showNotification && notification != null) {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String mediaSaasId = intent.getAction();
            if (mediaSaasId != null) {
                if (mediaSaasId.equals("com.welvelia.android.mobiletv.cast.action.CAST_PLAY_PAUSE")) {
                    try {
                        // Cast player state 2 is the one the status listener maps to PLAYING, so
                        // it triggers a pause, and any other state triggers play. A missing player
                        // or status throws and is ignored.
                        if (remoteMediaPlayer.getMediaStatus().getPlayerState() == 2)
                            remoteMediaPlayer.pause(apiClient);
                        else remoteMediaPlayer.play(apiClient);
                    } catch (Exception ex) {
                    }
                } else if (mediaSaasId.equals("com.welvelia.android.mobiletv.cast.action.CAST_DISCONNECT")) {
                    clearNotificationAndSession(true);
                    disconnect();

                    // Clears the stored session, route and device name and sets the
                    // notification-disconnect flag to "true".
                    PreferenceUtils.putString(getApplicationContext(), "session-id", null);
                    PreferenceUtils.putString(getApplicationContext(), "route-id", null);
                    PreferenceUtils.putString(getApplicationContext(), "device-name", null);
                    PreferenceUtils.putString(getApplicationContext(), "notif-cast-disconnected", "true");


                    if (!uiAttached) sendBroadcast(new Intent("com.welvelia.android.mobiletv.cast.action.CAST_SESSION_START_ENDED_ERR"));
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Keeps the notification but drops the lock-screen controls; taskRemoved tells the next
        // connect that reuses the session to rebuild the notification.
        taskRemoved = true;
        this.clearNotificationAndSession(false);
    }

    /**
     * Asks the receiver for the media status; the answer arrives through the status listener
     * registered in CastAppCallback.
     */
    public final void requestStatusUpdate() {
        if (apiClient != null && remoteMediaPlayer != null) {
            try {
                remoteMediaPlayer.requestStatus(apiClient);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Compares the receiver application status with the connected, ready and casting strings.
     * After a successful launch it sends start once if the receiver is connected or ready, then
     * marks the app launched. Before the launch completes, a status other than casting or
     * connected records pendingRetry, which CastAppCallback turns into a start message.
     */
    public final void checkAppStatus() {
        try {
            if (apiClient != null) {
                String castAppStatus = com.google.android.gms.cast.Cast.CastApi.getApplicationStatus(apiClient);
                if (castAppStatus != null) {
                    String compareConnectedString = getString(R.string.cast_app_status_connected);
                    String compareReadyString = getString(R.string.cast_app_status_ready);
                    String compareCastingString = getString(R.string.cast_app_status_casting);
                    if (appStarted) {
                        if(castAppStatus != null){
                            Tracker.logEvent("ws_cc_connect_app", castAppStatus);
                        } else {
                            Tracker.logEvent("ws_cc_connect_app", "Undef");
                        }
                        if (castMessageChannel != null && castAppStatus != null && (castAppStatus.equals(compareConnectedString) || castAppStatus.equals(compareReadyString)) && !appLaunched) {
                            castMessageChannel.sendStart(apiClient);
                        }
                        appLaunched = true;
                    } else if (!appLaunched && !castAppStatus.equals(compareCastingString) && !castAppStatus.equals(compareConnectedString)) {
                        pendingRetry = true;
                    }
                }
            }
        } catch (IllegalStateException ex) {
        }
    }

    /**
     * Rebuilds currentMedia from the receiver's MediaInfo custom data on each metadata update.
     * With no MediaInfo, the EPG timer stops and the method returns; missing metadata or custom
     * data also clears currentMedia. A parse failure leaves currentMedia null. Buffered receiver
     * state is then applied, the live EPG timer is restarted for live media and stopped otherwise,
     * and the notification is rebuilt and a state broadcast sent.
     */
    public final void onMediaStatusUpdated() {
        // Fresh metadata lifts the freeze that onReceiverError set for a forbidden receiver.
        receiverForbidden = false;
        if (remoteMediaPlayer != null && remoteMediaPlayer.getMediaStatus() != null) {
            com.google.android.gms.cast.MediaInfo mediaStatus = remoteMediaPlayer.getMediaInfo();
            if (mediaStatus == null) {
                cancelLiveEpgTask();
                return;
            }
            com.google.android.gms.cast.MediaMetadata mediaInfo = mediaStatus.getMetadata();
            JSONObject mediaCustomData = mediaStatus.getCustomData();

            if(mediaInfo == null || mediaCustomData == null) {
                currentMedia = null;
                pendingState = null;
                cancelLiveEpgTask();
                return;
            }

            currentMedia = null;
            currentMedia = new CastMedia();
            if(currentMedia != null && currentMedia.parse(mediaCustomData) == false){
                currentMedia = null;
            }

            if (currentMedia != null && pendingState != null) {
                currentMedia.updateState(pendingState);
                if (!uiAttached) sendBroadcast(new Intent("com.welvelia.android.mobiletv.cast.action.ACTION_CAST_VM_STATE_CHANGED"));
            }

            if (currentMedia != null) {
                if (currentMedia.getType().equals("live")) {
                    // Cancelling first means each metadata update restarts the minute cycle, so
                    // liveEpgTask is always null at the check below.
                    cancelLiveEpgTask();
                    if (liveEpgTask == null) {
                        // Refreshes the live program metadata sent to the receiver every minute
                        liveEpgTask = new TimerTask() {

                            @Override
                            public void run() {
                                // Each tick starts a new thread for the database queries and the
                                // message send.
                                new Thread() {

                                    @Override
                                    public void run() {
                                        SFRTVApplication app = (SFRTVApplication) getApplication();
                                        // Stops unless live media, the player and the EPG database
                                        // are all still present, since the session can end between
                                        // ticks.
                                        if (currentMedia != null && app != null && remoteMediaPlayer != null && currentMedia.getType().equals("live") && app.getEpgDatabase() != null) {
                                            String tvId = "";
                                            if (currentMedia != null) tvId = currentMedia.getChannelId();
                                            if (tvId == null || tvId.equals("")) return;
                                            if ((channelId != null && channelId.equals(tvId)) && (liveAssetId != null && !liveAssetId.equals(""))) {
                                                // we already have the proprietary id
                                            } else {
                                                channelId = tvId;
                                                liveAssetId = null;
                                                // Scans the channel table for the entry whose
                                                // additional-info JSON has a channel-id equal to the
                                                // media's channel id, and caches that entry's id as
                                                // liveAssetId. Entries with invalid JSON are
                                                // skipped.
                                                Cursor tvListCursor = app.getChannelDatabase().queryChannels("pass_tv_fusion");
                                                while (tvListCursor.moveToNext()) {
                                                    ChannelTable.Entry tvIdItem = new ChannelTable.Entry(tvListCursor);
                                                    String foundTvId = "";
                                                    try {
                                                        JSONObject jsonAdditionalInfo = new JSONObject(new String(tvIdItem.additionalInfo));
                                                        foundTvId = jsonAdditionalInfo.optString("channel-id");
                                                    } catch (JSONException ex) {
                                                    }
                                                    if (foundTvId != null && foundTvId.equals(channelId)) {
                                                        liveAssetId = tvIdItem.id;
                                                        break;
                                                    }
                                                }
                                                tvListCursor.close();
                                            }

                                            ScheduleItem scheduleItem = null;
                                            if (liveAssetId != null && !liveAssetId.equals("")) {
                                                // Looks up the channel's current program. When there
                                                // is no row, scheduleItem stays null and nothing is
                                                // sent this tick.
                                                Cursor programCursor = app.getEpgDatabase().queryCurrentProgram(liveAssetId);
                                                if (programCursor.moveToFirst()) {
                                                    scheduleItem = new ScheduleItem(programCursor);
                                                }
                                                programCursor.close();
                                            }

                                            if (scheduleItem != null) {
                                                // A program without a description triggers a details
                                                // update. If that update reports success, the item
                                                // is reloaded as the first row of that day's program
                                                // query.
                                                if (scheduleItem != null && scheduleItem.additionalInfo != null && ScheduleItem.parseAdditionalInfo(scheduleItem.additionalInfo).optString("description", null) == null) {
                                                    if (app.getEpgDatabase().updateProgramDetails(scheduleItem.getChannelId(), scheduleItem.startTime, false)) {
                                                        String dayDateId = EpgContract.buildDayDateId(TimeFormatter.formatDay(Integer.parseInt(scheduleItem.day)), scheduleItem.channelKey);
                                                        Cursor dayProgramCursor = app.getEpgDatabase().queryPrograms(dayDateId);
                                                        if (dayProgramCursor.moveToFirst()) {
                                                            scheduleItem = new ScheduleItem(dayProgramCursor);
                                                        }
                                                        dayProgramCursor.close();
                                                    }
                                                }

                                                String epgTitle = scheduleItem.title;
                                                long epgStartTime = scheduleItem.startTime;
                                                // Duration in seconds. Example: endTime - startTime
                                                // of 1,800,000 ms gives 1800.
                                                long epgDuration = (scheduleItem.endTime - scheduleItem.startTime) / 1000;

                                                JSONObject scheduleAdditionalInfo = null;
                                                String epgDescription = "";
                                                String epgGenre = "";
                                                if (scheduleItem != null) scheduleAdditionalInfo = ScheduleItem.parseAdditionalInfo(scheduleItem.additionalInfo);
                                                if (scheduleAdditionalInfo != null) {
                                                    epgDescription = scheduleAdditionalInfo.optString("description", null);
                                                    epgGenre = scheduleAdditionalInfo.optString("genre", null);
                                                }
                                                if (epgDescription == null) epgDescription = "";
                                                String epgId = ImageUrlBuilder.build(ImageUrlBuilder.ImageType.EPG, scheduleItem.imageId);
                                                String epgSubtitle = scheduleItem.subtitle;
                                                // A null or empty subtitle becomes the live prefix
                                                // string. A non-empty title becomes "subtitle :
                                                // title".
                                                if (epgSubtitle == null || epgSubtitle.equals("")) epgSubtitle = getString(R.string.sfrtvcast_prefixe_live);

                                                if (epgTitle != null && !epgTitle.equals("")) epgTitle = epgSubtitle + " : " + epgTitle;

                                                // A description that appears for media that had none
                                                // forces a resend, even when the title is unchanged.
                                                boolean newTitle = false;
                                                if (!epgDescription.equals("")) {
                                                    if (currentMedia != null && (currentMedia.getDescription() == null || currentMedia.getDescription().equals(""))) newTitle = true;
                                                }

                                                CastMedia media = currentMedia;
                                                // Only a changed title or a newly found description
                                                // updates the media and sends metadata, so a minute
                                                // with no change sends nothing.
                                                if (media != null && ((epgTitle != null && !epgTitle.equals(media.getTitle())) || newTitle)) {

                                                    media.setTitle(epgTitle);
                                                    media.setDescription(epgDescription);
                                                    media.setCoverUrl(epgId);

                                                    CastMetadata metadata = new CastMetadata();
                                                    metadata.put("com.google.android.gms.cast.metadata.TITLE", epgTitle);
                                                    // The start time is sent in seconds; a start time
                                                    // under 1000 ms sends an empty string, and so does a
                                                    // non-positive duration.
                                                    if (epgStartTime / 1000 > 0) {
                                                        metadata.setStartTime(String.valueOf(epgStartTime / 1000));
                                                    } else {
                                                        metadata.setStartTime("");
                                                    }
                                                    if (epgDuration > 0) {
                                                        metadata.setDuration(String.valueOf(epgDuration));
                                                    } else {
                                                        metadata.setDuration("");
                                                    }
                                                    metadata.setProgramTitle(epgTitle);
                                                    metadata.setImageUrl(epgId);
                                                    metadata.setPlaceholder(getString(R.string.placeholder_live));
                                                    metadata.setGenre(epgGenre);
                                                    metadata.setDescription(epgDescription);

                                                    JSONObject metadataMessage = metadata.toJson(true);

                                                    if (castMessageChannel != null && apiClient != null) {
                                                        castMessageChannel.sendMetadata(apiClient, metadataMessage);
                                                    }
                                                    if (!uiAttached) sendBroadcast(new Intent("com.welvelia.android.mobiletv.cast.action.CAST_PLAYER_STATE_CHANGED"));
                                                    // Re-posts the notification with the new title and
                                                    // cover.
                                                    updateNotification();
                                                }
                                            }
                                        }
                                    }
                                }.start();
                            }
                        };

                        Calendar nextRunDelay = Calendar.getInstance();
                        nextRunDelay.add(Calendar.MINUTE, 1);
                        nextRunDelay.set(Calendar.SECOND, 1);
                        liveEpgTimer = new Timer();
                        // The first run is immediate (delay 0), and later runs follow every 60,000
                        // ms, that is, each minute.
                        liveEpgTimer.scheduleAtFixedRate(liveEpgTask, 0, 60000);
                    }
                } else {
                    cancelLiveEpgTask();
                }
            } else {
                cancelLiveEpgTask();
            }

            updateNotification();
            if (!uiAttached) sendBroadcast(new Intent("com.welvelia.android.mobiletv.cast.action.CAST_PLAYER_STATE_CHANGED"));
        } else {
            cancelLiveEpgTask();
        }
    }

    public final RemoteControlClient getRemoteControlClient() {
        return remoteControlClient;
    }

    public final boolean isConnectionSuspended() {
        return connectionSuspended;
    }

    /**
     * Asks the receiver to confirm its presence; the reply comes back through onPresenceConfirmed
     * as a broadcast.
     */
    public final void requestPresence() {
        if (castMessageChannel != null && apiClient != null) {
            castMessageChannel.requestPresence(apiClient);
        }
    }

    public final int getLastErrorCode(){
        return this.errorCode;
    }

    /**
     * Raises the volume by 0.05 while it is below 1; for example, 0.5 becomes 0.55. A media player
     * is required, and errors are swallowed.
     */
    public final void volumeUp() {
        try {
            if (remoteMediaPlayer != null) {
                double currentVolume = com.google.android.gms.cast.Cast.CastApi.getVolume(apiClient);
                if (currentVolume < 1) com.google.android.gms.cast.Cast.CastApi.setVolume(apiClient, (currentVolume + 0.05));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lowers the volume by 0.05 while it is above 0, muting once the result reaches 0 and unmuting
     * otherwise. Example: 0.05 gives 0.0 and mutes, and 0.3 gives 0.25 and unmutes.
     */
    public final void volumeDown() {
        try {
            if (remoteMediaPlayer != null) {
                double currentVolume = com.google.android.gms.cast.Cast.CastApi.getVolume(apiClient);
                if (currentVolume > 0) {
                    com.google.android.gms.cast.Cast.CastApi.setVolume(apiClient, (currentVolume - 0.05));
                    if ((currentVolume - 0.05) > 0) com.google.android.gms.cast.Cast.CastApi.setMute(apiClient, false);
                    else com.google.android.gms.cast.Cast.CastApi.setMute(apiClient, true);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns 0.5 when not connected or when reading the volume fails.
     */
    public final Double getVolume() {
        Double newVolume = 0.5;
        try {
            if (isConnected()) {
                newVolume = com.google.android.gms.cast.Cast.CastApi.getVolume(apiClient);
            }
        } catch (Exception ex) {
        }
        return newVolume;
    }

    /**
     * Position and duration read 0 when there is no player or no loaded media.
     */
    public final long getStreamPosition() {
        return ((remoteMediaPlayer != null && remoteMediaPlayer.getMediaInfo() != null) ? remoteMediaPlayer.getApproximateStreamPosition() : 0);
    }

    public final long getStreamDuration() {
        return ((remoteMediaPlayer != null && remoteMediaPlayer.getMediaInfo() != null) ? remoteMediaPlayer.getStreamDuration() : 0);
    }

    public final CastDevice getCastDevice() {
        return castDevice;
    }

}
