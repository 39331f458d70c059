/*
 * Drives cast sessions on a set-top box. A play request with shouldBeFirst is queued and the box
 * is asked to prepare; the box's GetSessionsStatus reply then sets sessionState and replays the
 * queue through play(false). Later push notifications cancel timeouts, start a keep-alive ping and
 * report playback to the static SessionListener set. One shared instance holds sessionState,
 * pendingStart, the queue and the timers, which play, seek, stop and both message handlers all
 * read and change. Starting a cast arms a 15 s stream-ready timeout; if no matching push arrives
 * in time, it calls stop and reports an error.
 */
package com.welvelia.android.tv.cast.session;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.remote.callback.RemoteListener;
import com.welvelia.android.tv.remote.connection.ConnectionManager;
import com.welvelia.android.tv.remote.connection2.DeviceInfo;
import com.welvelia.android.tv.remote.ncbox.NcBoxCommands;
import com.welvelia.android.tv.remote.ncbox.data.model.labox.LaBoxResponse2;
import com.welvelia.android.tv.remote.ncbox.data.session.SharecastSession;
import com.welvelia.android.tv.remote.service.RCServiceAbs;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.VodService2;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONObject;

public class CastController {

    private static final Logger log = LoggerFactory.getLogger(CastController.class);

    private final RemoteControl stbService;
    private final Context context;
    private final NcBoxCommands ncBoxDataBuilder;

    /**
     * Each timer, on expiry, calls stop and then sends listeners an error of its own kind.
     */
    private final TimeoutTimer streamReadyTimer;
    private final TimeoutTimer seekTimer;
    private final TimeoutTimer stopTimer;

    /**
     * Created by startPolling and cancelled by stopPolling; the Handler binds to the looper of the
     * thread that runs startPolling, so pings are posted back to that thread.
     */
    private Handler pollHandler;
    private Timer pollTimer;
    private TimerTask pollTask;

    /**
     * Created on the first getInstance call; later calls return it and ignore their arguments.
     */
    private static CastController instance;
    /**
     * Static, so every notify method reaches the same listeners; CopyOnWriteArraySet lets the
     * notify loops iterate while listeners are added or removed.
     */
    private static CopyOnWriteArraySet<SessionListener> listeners = new CopyOnWriteArraySet<>();

    private CastListener castListener;
    /**
     * Null until a GetSessionsStatus reply is applied; play with shouldBeFirst and a successful
     * stop set it back to null.
     */
    private SessionState sessionState;

    /**
     * When true, the next matching stream-ready push makes the session super user and reports
     * playback as user requested, then clears the flag.
     */
    private boolean pendingStart = false;

    /**
     * Holds start requests from play until the box reports its session status.
     */
    private NotificationQueue sessionQueue;

    private CastController(AppContext appContext, RemoteControl stbService) {
        this.context = appContext.getApplication();
        this.stbService = stbService;
        this.ncBoxDataBuilder = new NcBoxCommands(this.context);
        // Box events reach handleNcBoxMessage and handleCastMessage through the listener
        // registered here.
        registerRemoteCallbacks();

        this.sessionQueue = NotificationQueue.getInstance();

        // Timeout handling
        this.streamReadyTimer = new TimeoutTimer(TimeoutTimer.TimeoutType.STREAM_READY,
                new TimeoutTimer.TimeoutCallback() {
                    @Override
                    public void onTimeout() {
                        stop();
                        notifyError(
                                new VodService2.VodException(VodService2.VodException.VodErrorCode.STREAM_READY_TIMEOUT));
                    }
                });

        this.seekTimer = new TimeoutTimer(TimeoutTimer.TimeoutType.SEEK,
                new TimeoutTimer.TimeoutCallback() {
                    @Override
                    public void onTimeout() {
                        stop();
                        notifyError(
                                new VodService2.VodException(VodService2.VodException.VodErrorCode.SEEK_TIMEOUT));
                    }
                });

        this.stopTimer = new TimeoutTimer(TimeoutTimer.TimeoutType.STOP,
                new TimeoutTimer.TimeoutCallback() {
                    @Override
                    public void onTimeout() {
                        stop();
                        String errorMessage =
                                "STOP was timed out after " + TimeoutTimer.TimeoutType.STOP.getDuration() + " ms";
                        notifyError(
                                new ServiceException(VodService2.VodException.VodErrorCode.STOP_TIMEOUT, errorMessage));
                    }
                });
    }

    /**
     * Returns the shared controller; the arguments are used only when the instance is first built.
     */
    public static CastController getInstance(final AppContext appContext, RemoteControl stbService) {
        if (instance == null) {
            instance = new CastController(appContext, stbService);
        }
        return instance;
    }

    public void setCastListener(CastListener castListener) {
        this.castListener = castListener;
    }

    /**
     * Only fibre one-box events with non-empty text are forwarded: the ip argument of onDeviceLost
     * is parsed as a push notification, and the message of onDeviceFound as a LaBox response.
     */
    private void registerRemoteCallbacks() {
        RCServiceAbs.addListeners(new RemoteListener() {

            @Override
            public void onStateChanged(ConnectionManager.ConnectionState connectionState) {
                if (connectionState == ConnectionManager.ConnectionState.STB_NOT_RESPONDING) {
                    notifyError(new ServiceException(RemoteControl.RemoteControlException.RemoteControlErrorCode.STB_NOT_RESPONDING));
                }
            }

            @Override
            public void onDeviceLost(String ip, DecoderType decoderType) {
                if (decoderType == DecoderType.DECODEUR_FIBRE_ONE_BOX && !TextUtils.isEmpty(ip)) {
                    handleNcBoxMessage(ip);
                }
            }

            @Override
            public void onDeviceFound(String message, DecoderType decoderType) {
                if (decoderType == DecoderType.DECODEUR_FIBRE_ONE_BOX && message != null && !message.isEmpty()) {
                    handleCastMessage(message);
                }
            }

            @Override
            public void onDeviceError(String s, DecoderType decoderType) {
                notifyError(
                        new ServiceException(RemoteControl.RemoteControlException.RemoteControlErrorCode.DEVICE_ERROR, s));
            }

        }, null);
    }

    /**
     * Parses a LaBox response and acts only when it targets this device's id. OK replies update
     * the session or notify listeners. KO replies to record actions and to UnlockMoralityLevel are
     * ignored. Any other KO reply becomes an error mapped from its message, with
     * ServiceException.unknown for unmatched messages.
     */
    private void handleCastMessage(String message) {
        LaBoxResponse2 response = new LaBoxResponse2(message);
        boolean isSharecastSession = response.isDevice(DeviceInfo.getInstance(context).getDeviceId());
        if (response != null && response.getStatus() == LaBoxResponse2.StatusCode.OK) {
            switch (response.getAction()) {
                case GetSessionsStatus:
                    if (isSharecastSession) {
                        // The switched state supplies the count of free cast sessions that
                        // play(false) checks, so the queue is replayed only after it is set.
                        sessionState =
                                SessionSwitcher.switchSession(sessionState, response.getData().toString());
                        resumePendingCasts();
                    }
                    break;
                case SessionCastStop:
                    if (isSharecastSession) {
                        notifyCastStopped();
                    }
                    break;
                case UnlockMoralityLevel:
                    if (isSharecastSession && castListener != null) {
                        castListener.onUnlockRequired();
                    }
                    break;
                // VOD and PVR starts differ only in how the session is parsed. Both mark this app
                // as super user, which stop requires. Both expect sessionState to be set already
                // by GetSessionsStatus.
                case SessionVODCastStart:
                    if (isSharecastSession) {
                        SharecastSession session =
                                new LaBoxSessionNotification(response).getSharecastSession();
                        session.setSuperUser(true);
                        sessionState.setSharecastSession(session);
                    }
                    break;
                case SessionPVRCastStart:
                    if (isSharecastSession) {
                        SharecastSession session = SharecastSession.parse(response.getData().toString());
                        session.setSuperUser(true);
                        sessionState.setSharecastSession(session);
                    }
                    break;
            }
        } else if (response != null && response.getStatus() == LaBoxResponse2.StatusCode.KO && isSharecastSession) {
            switch (response.getAction()) {
                case GetRecordsList:
                case CreateRecord:
                case ModifyRecord:
                case DeleteRecord:
                case CancelRecord:
                case UnlockMoralityLevel:
                    break;
                default:
                    if (response.getMessage() == LaBoxResponse2.ErrorMessage.NO_MORE_CAST_AVAILABLE) {
                        notifyError(
                                new VodService2.VodException(VodService2.VodException.VodErrorCode.NO_MORE_CAST_AVAILABLE));
                    } else if (response.getMessage() == LaBoxResponse2.ErrorMessage.NO_RES_CAUSE_PIP_IN_USE) {
                        notifyError(
                                new VodService2.VodException(VodService2.VodException.VodErrorCode.NO_RES_CAUSE_PIP_IN_USE));
                    } else if (response.getMessage() == LaBoxResponse2.ErrorMessage.SHARECAST_NOT_ALLOWED) {
                        notifyError(
                                new VodService2.VodException(VodService2.VodException.VodErrorCode.SHARECAST_NOT_ALLOWED));
                    } else {
                        notifyError(new ServiceException(ServiceException.unknown));
                    }
                    break;
            }
        }
    }

    /**
     * Acts on a push only when isCurrentSession accepts it and it is not a CAS error; push-ok
     * needs no action.
     */
    private void handleNcBoxMessage(String message) {
        PushNotification notification = new PushNotification(message);

        if (isCurrentSession(notification) && !notification.isCasError()) {
            // Both stream-ready and morality-lock mean the box has answered, so any start or seek
            // timeout still running is cancelled.
            if (notification.isStreamReady() || notification.isStreamLockedMoralityLevel()) {
                streamReadyTimer.cancel();
                seekTimer.cancel();
            }

            if (notification.isStreamReady()) {
                SharecastSession session =
                        new SharecastSessionPushNotification(notification).getSharecastSession();
                if (isCurrentSession(session)) {
                    // A pending start adopts the pushed session as super user and reports it as
                    // user requested without polling. Otherwise the keep-alive ping starts and
                    // playback is reported as not user requested.
                    if (pendingStart) {
                        session.setSuperUser(true);
                        sessionState.setSharecastSession(session);
                        notifyPlayback(session, true);
                        pendingStart = false;
                    } else {
                        startPolling();
                        notifyPlayback(session, false);
                    }
                }
            } else if (notification.isEndOfStream()) {
                SharecastSession session =
                        new SharecastSessionNotification(notification).getSharecastSession();
                if (isCurrentSession(session)) {
                    if (castListener != null) {
                        castListener.onSessionOpened();
                    }
                }
            } else if (notification.isStreamLockedMoralityLevel()) {
                SharecastSession session =
                        new SharecastSessionPullNotification(notification).getSharecastSession();
                if (session != null && isCurrentSession(session)) {
                    startPolling();
                }
            } else if (notification.isPushOk()) {
                // nothing to do
            }

        }
    }

    /**
     * Matches by session name only; false when the argument, the state or the stored session is
     * missing.
     */
    private boolean isCurrentSession(SharecastSession session) {
        if (session == null || sessionState == null || sessionState.getSharecastSession() == null) {
            return false;
        }
        return session.getSessionName().equals(sessionState.getSharecastSession().getSessionName());
    }

    /**
     * With shouldBeFirst, the state is cleared, the 15 s stream-ready timer is armed, the stream
     * is queued and the box is asked to prepare; the real start happens later when
     * resumePendingCasts calls play(false). Content types other than the two sharecast ones only
     * arm the timer and clear the state.
     */
    public void play(SFRStream stream, boolean shouldBeFirst) throws ServiceException {
        if (shouldBeFirst) { // SessionCastStart
            streamReadyTimer.start();
            sessionState = null;
            switch (stream.getContentType()) {
                case SHARECAST_VOD:
                    NotificationQueue.StreamEntry entry = sessionQueue.new StreamEntry(LaBoxCommand.SessionVODCastStart, stream);
                    sessionQueue.add(entry);
                    stbService.prepare();
                    break;
                case SHARECAST_PVR:
                    entry = sessionQueue.new StreamEntry(LaBoxCommand.SessionPVRCastStart, stream);
                    sessionQueue.add(entry);
                    stbService.prepare();
                    break;
            }
        } else {
            // A start is sent only when the state reports at least one free cast session;
            // otherwise NO_MORE_CAST_AVAILABLE is thrown.
            if (sessionState != null && sessionState.getSharecastSessionsAvailable() > 0) {
                try {
                    switch (stream.getContentType()) {
                        case SHARECAST_VOD:
                            // Millisecond extras become seconds by integer division: DURATION_MS
                            // "5400500" gives "5400", and INITIAL_SEEK_POSITION_MS "90500" gives
                            // 90. A missing duration sends "" and a missing position sends 0.
                            stbService.playVod(
                                    stream.getExtra("FILENAME"),
                                    null,
                                    stream.getExtra("QUALITY"),
                                    stream.getExtra("DURATION_MS") != null ? Long.valueOf(
                                            stream.getExtra("DURATION_MS")) / 1000 + "" : "",
                                    stream.getExtra("INITIAL_SEEK_POSITION_MS") != null ?
                                            new Integer(stream.getExtra("INITIAL_SEEK_POSITION_MS")) / 1000 : 0
                            );
                            break;
                        case SHARECAST_PVR:
                            stbService.playPvr(
                                    stream.getExtra("PVR_RECORD_ID"),
                                    stream.getExtra("FILENAME"),
                                    stream.getExtra("INITIAL_SEEK_POSITION_MS") != null ?
                                            new Integer(stream.getExtra("INITIAL_SEEK_POSITION_MS")) / 1000 : 0
                            );
                            break;
                    }
                } catch (RemoteControl.RemoteControlException e) {
                    throw new RemoteControl.RemoteControlException(
                            RemoteControl.RemoteControlException.RemoteControlErrorCode.PLAY_FAILED);
                }
            } else {
                throw new VodService2.VodException(VodService2.VodException.VodErrorCode.NO_MORE_CAST_AVAILABLE);
            }
        }
    }

    /**
     * The seek timer is armed before the session checks. It is cancelled only by a later
     * stream-ready or morality-lock push, or by stop. The position is passed on unchanged.
     */
    public void seek(long position) {
        seekTimer.start();
        if (sessionState != null) {
            SharecastSession session = sessionState.getSharecastSession();
            if (session != null) {
                try {
                    stbService.sendCommand(
                            ncBoxDataBuilder.buildSessionSeek(
                                    session.getSessionName(), position, true
                            )
                    );
                } catch (RemoteControl.RemoteControlException e) {
                    notifyError(e);
                }
            } else {
                notifyError(new VodService2.VodException(VodService2.VodException.VodErrorCode.NO_SESSION));
            }
        } else {
            notifyError(new VodService2.VodException(VodService2.VodException.VodErrorCode.NO_SESSION));
        }
    }

    /**
     * The start and seek timers and polling are always cancelled. Cast stop is sent only when this
     * app is super user of a named session. The method returns true only when that command was
     * sent, which also clears the state. A session without a name returns false and reports no
     * error.
     */
    public boolean stop() {
        boolean result = false;
        streamReadyTimer.cancel();
        seekTimer.cancel();
        stopPolling();

        if (sessionState != null) {
            SharecastSession session = sessionState.getSharecastSession();
            if ((session != null) && (session.getSessionName() != null &&
                    !session.getSessionName().isEmpty())) {
                if (session.isSuperUser()) {
                    try {
                        stbService.sendCommand(ncBoxDataBuilder.buildSessionCastStop(session));
                        session.setSuperUser(false);
                        sessionState = null;
                        result = true;
                    } catch (ServiceException e) {
                        notifyError(e);
                    }
                } else {
                    notifyError(new VodService2.VodException(VodService2.VodException.VodErrorCode.NOT_SUPER_USER));
                }
            }
        } else {
            notifyError(new VodService2.VodException(VodService2.VodException.VodErrorCode.NO_SESSION));
        }
        return result;
    }


    /**
     * Replays queued start requests through play(false). Each entry is removed before it runs, so
     * a failing entry is not tried again; its failure goes to listeners.
     */
    private void resumePendingCasts() {
        if (sessionState != null && !sessionQueue.isEmpty()) {
            ArrayList<NotificationQueue.QueueEntry> entries = sessionQueue.getEntries();
            // Copy queue for safe iteration
            List<NotificationQueue.QueueEntry> queueCopy = new ArrayList<>(entries);

            for (NotificationQueue.QueueEntry notification : queueCopy) {
                sessionQueue.remove(notification);
                switch (notification.getType()) {
                    case SessionVODCastStart:
                    case SessionPVRCastStart:
                        try {
                            play(((NotificationQueue.StreamEntry) notification).getStream(), false);
                        } catch (ServiceException e) {
                            notifyError(e);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Accepts a push that has no params or no SharecastSession object. Otherwise the pushed name
     * must equal the stored session's name and the stored session must be super user. Example: a
     * push for "S1" while the stored "S1" is not super user is rejected.
     */
    private boolean isCurrentSession(PushNotification notification) {
        boolean result = true;
        if (notification.getParams() != null) {
            JSONObject sharecastSessionJson = notification.getParams().optJSONObject("SharecastSession");
            if (sharecastSessionJson != null) {
                String sessionName = sharecastSessionJson.optString("SessionName", "");
                if (sessionState == null) {
                    result = false;
                } else {
                    SharecastSession sharecastSession = sessionState.getSharecastSession();
                    if (sharecastSession == null || sharecastSession.getSessionName() == null
                            || !sharecastSession.getSessionName().equals(sessionName)
                            || !sharecastSession.isSuperUser()) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns false when the listener is already registered, true after adding it.
     */
    public static boolean addListener(SessionListener listener) {
        boolean result = true;
        if (listeners.contains(listener)) {
            result = false;
        } else {
            listeners.add(listener);
        }
        return result;
    }

    /**
     * Returns false when the listener is not registered, true after removing it.
     */
    public static boolean removeListener(SessionListener listener) {
        boolean result = true;
        if (!listeners.contains(listener)) {
            result = false;
        } else {
            listeners.remove(listener);
        }
        return result;
    }

    /**
     * Listeners are called on whichever thread delivers the triggering event.
     */
    public static void notifyPlayback(SharecastSession session, boolean userRequest) {
        for (SessionListener listener : listeners) {
            listener.onNotification(session, userRequest);
        }
    }

    public static void notifyCastStopped() {
        for (SessionListener listener : listeners) {
            listener.onStop();
        }
    }


    public static void notifyError(ServiceException exception) {
        for (SessionListener listener : listeners) {
            listener.onError(exception);
        }
    }

    /**
     * Any running poll is stopped first, so only one timer exists. The first ping is sent at once
     * (delay 0), then every 29 000 ms, each posted through pollHandler.
     */
    private void startPolling() {
        stopPolling();
        pollHandler = new Handler();
        pollTimer = new Timer();
        pollTask = new TimerTask() {
            @Override
            public void run() {
                pollHandler.post(pollRunnable);
            }
        };
        pollTimer.scheduleAtFixedRate(pollTask, 0L, 29 * 1000L);
    }

    /**
     * Can be called when nothing is scheduled; pollTask and pollHandler are left in place and
     * replaced on the next startPolling.
     */
    private void stopPolling() {
        if (pollTask != null) {
            pollTask.cancel();
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Pings the stored session with the value 60. Every exception is swallowed, so one failed ping
     * does not cancel the schedule.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (sessionState != null) {
                    SharecastSession session = sessionState.getSharecastSession();
                    if (session != null) {
                        stbService.sendCommand(
                                ncBoxDataBuilder.buildSharecastSessionPing(session.getSessionName(), 60)
                        );
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Callbacks for the single listener set by setCastListener, separate from the static
     * SessionListener set.
     */
    public interface CastListener {

        void onSessionOpened();

        void onUnlockRequired();
    }
}
