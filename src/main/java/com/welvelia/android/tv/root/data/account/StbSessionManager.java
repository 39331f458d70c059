/*
 * Turns remote-control and connection events into StbState notifications for one StateListener,
 * and keeps the latest live and VOD sessions. addStateListener stores the listener, clears the
 * sessions and registers this object with RCService; start undoes that registration and drops the
 * listener. stop registers a RemoteControl listener that, on each decoder change, reads the
 * sessions from the remote base and reports a state. onStateChanged calls stop for CONNECTION and
 * CONNECTED, and onMessage refreshes the sessions from incoming session messages. The sessions are
 * static and therefore shared by every instance, while each instance has its own listener.
 */
package com.welvelia.android.tv.root.data.account;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.remote.connection.ConnectionManager;
import com.welvelia.android.tv.remote.callback.RemoteListener;
import com.welvelia.android.tv.remote.callback.ScanListener;
import com.welvelia.android.tv.remote.callback.SettingsListener;
import com.welvelia.android.tv.remote.session.ApplicationSession;
import com.welvelia.android.tv.remote.session.LiveSession;
import com.welvelia.android.tv.remote.session.VodSession;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.background.rc.RCService;
import com.welvelia.android.tv.root.data.source.StbController;
import com.welvelia.android.tv.service.RemoteControl;

/**
 * Tracks the STB state and its current sessions.
 */
public class StbSessionManager implements RemoteListener, SettingsListener, ScanListener, StbController {

    /**
     * Singleton instance.
     */
    private static StbSessionManager instance;

    /**
     * Application.
     */
    private SFRTvApplication application;

    /**
     * Remote manager.
     */
    private RemoteControl stbManager;
    /**
     * Last live session sent by RC.
     */
    private static LiveSession liveSession;
    /**
     * Last vod session sent by RC.
     */
    private static VodSession vodSession;
    /**
     * Listener of the STB state changes.
     */
    private StateListener listener;

    /**
     * Logger.
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(StbSessionManager.class);

    /**
     * Default constructor.
     *
     * @param app The Android app
     */
    public StbSessionManager(final SFRTvApplication app) {
        application = app;
        stbManager = application.getServiceProvider().getRemoteControl();
    }

    /**
     * Gets singleton instance of StbSessionManager.
     *
     * @param app The Android application
     * @return The instance of the STB session manager
     */
    public static StbSessionManager getInstance(final SFRTvApplication app) {
        // The first call creates the instance. Later calls return that same instance and ignore
        // their argument.
        if (instance == null) {
            instance = new StbSessionManager(app);
        }
        return instance;
    }

    /**
     * Set the listener of STB changes and register to the remote control service.
     *
     * @param listener The listener.
     */
    @Override
    public void addStateListener(final StateListener listener) {
        this.listener = listener;
        // Clears the sessions so a new listener starts without sessions left from an earlier
        // registration. stop or onMessage fill them again.
        liveSession = null;
        vodSession = null;

        // The casts choose which interface role this object is registered under for each argument.
        RCService.addListeners((RemoteListener) this, (SettingsListener) this);
        RCService.addEpgListener((ScanListener) this);
    }

    /**
     * Unregister from the remote control service and release the listener.
     */
    @Override
    public void start() {
        RCService.removeListeners((RemoteListener) this, (SettingsListener) this);
        RCService.removeEpgListener((ScanListener) this);
        // Any later callback that still reaches this object sends nothing, because each report
        // checks for a null listener first.
        listener = null;
    }

    /**
     * Search the decoder and notify the listener of the STB state.
     */
    @Override
    public void stop() {
        // Search a decoder
        stbManager.addListener(new RemoteControl.RemoteControlListener() {
            @Override
            public void onDecoderChanged(final DecoderType decoderType) {
                // Only these five decoder types are handled as an STB with sessions. Any other
                // type reports NO_STB with the received decoder type.
                switch (decoderType) {
                    case DECODEUR_DSL_EVOLUTION:
                    case DECODEUR_DSL_NETGEM:
                    case DECODEUR_FIBRE_ONE_BOX:
                    case DECODEUR_DSL_EVOLUTION_V3:
                    case DECODEUR_DSL_STB7:
                        // Get an application service session
                        ApplicationSession applicationSession = null;
                        try {
                            // When the remote base cannot be obtained, the exception is ignored
                            // and both sessions are cleared below.
                            applicationSession = (ApplicationSession) stbManager.getRemoteBase();
                        } catch (RemoteControl.RemoteControlException e) {
                            // No session available
                        }
                        if (applicationSession != null) {
                            liveSession = applicationSession.getLiveSession();
                            vodSession = applicationSession.getVodSession();
                        } else {
                            liveSession = null;
                            vodSession = null;
                        }

                        // The checks run in order: a disconnected STB beats any session, and a
                        // live session beats a VOD session. Example: connected with both sessions
                        // set reports STB_ON_LIVE_SESSION, and connected with neither reports
                        // STB_ON_NO_SESSION.
                        if (!stbManager.isConnected()) {
                            if (listener != null) {
                                listener.onStateChanged(StbState.STB_OFF, decoderType);
                            }
                        } else if (liveSession != null) {
                            if (listener != null) {
                                listener.onStateChanged(StbState.STB_ON_LIVE_SESSION, decoderType);
                            }
                        } else if (vodSession != null) {
                            if (listener != null) {
                                listener.onStateChanged(StbState.STB_ON_VOD_SESSION, decoderType);
                            }
                        } else {
                            if (listener != null) {
                                listener.onStateChanged(StbState.STB_ON_NO_SESSION, decoderType);
                            }
                        }
                        break;
                    default:
                        if (listener != null) {
                            listener.onStateChanged(StbState.NO_STB, decoderType);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Get the last live session of the STB.
     *
     * @return The live session, or null.
     */
    @Override
    public LiveSession getLiveSession() {
        // Returns the static value shared by all instances. It is null until a decoder change or
        // session message sets it, and after addStateListener clears it.
        return liveSession;
    }

    /**
     * Get the last VOD session of the STB.
     *
     * @return The VOD session, or null.
     */
    @Override
    public VodSession getVodSession() {
        return vodSession;
    }

    @Override
    public void onStateChanged(final ConnectionManager.ConnectionState state) {
        switch (state) {
            case STB_NOT_RESPONDING:
                if (listener != null) {
                    // Reports the decoder type the remote control currently knows, whereas the
                    // error states below report DecoderType.NONE.
                    listener.onStateChanged(StbState.STB_NOT_RESPONDING, stbManager.getDecoderType());
                }
                break;
            case CONNECTION:
            case CONNECTED:
                // Registers a decoder listener through stop. The detailed state is reported only
                // when that listener receives a decoder type.
                stop();
                break;

            // Disconnection, initialisation and each listed connection error all become NO_STB
            // with no decoder. States not listed here are ignored.
            case DISCONNECTION:
            case DISCONNECTED:
            case INIT:
            case CONNECTION_ERROR_INVALID_FIRMWARE_MAX:
            case CONNECTION_ERROR_INVALID_FIRMWARE_MIN:
            case CONNECTION_ERROR_INVALID_SUBNET:
            case CONNECTION_ERROR_NO_NETWORK:
            case CONNECTION_ERROR_STB:
            case CONNECTION_ERROR_TIMEOUT:
            case CONNECTION_ERROR_WIFI_SIGNAL_LOW:
                if (listener != null) {
                    listener.onStateChanged(StbState.NO_STB, DecoderType.NONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDeviceFound(final String s, final DecoderType decoderType) {
        // Nothing to do
    }

    @Override
    public void onDeviceLost(final String s, final DecoderType decoderType) {
        // Nothing to do
    }

    @Override
    public void onDeviceError(final String udn, final DecoderType type) {
        // The udn argument is not used; only the decoder type is forwarded.
        if (listener != null) {
            listener.onStateChanged(StbState.STB_IN_ERROR_STATE, type);
        }
    }

    @Override
    public void onConnectedChanged(final boolean connected) {
        if (listener != null) {
            // Reports only on or off, using the remote control's current decoder type. The stored
            // sessions are neither checked nor changed.
            listener.onStateChanged(connected ? StbState.STB_ON : StbState.STB_OFF, stbManager.getDecoderType());
        }
    }

    @Override
    public void onMuteChanged(final boolean mute) {
        // Nothing to do
    }

    @Override
    public void onReadyChanged(final boolean ready) {
        // Nothing to do
    }

    @Override
    public void onVolumeChanged(final int volume) {
        // Nothing to do
    }

    @Override
    public void onPositionChanged(final int position) {
        // Nothing to do
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
        // Nothing to do
    }

    @Override
    public void onMessage(final ApplicationSession applicationSession, final DecoderType decoderType) {
        // Unlike the decoder-change path, no connection check is made here, so a message never
        // leads to STB_OFF. A live session still takes priority over a VOD session.
        if (applicationSession != null) {
            liveSession = applicationSession.getLiveSession();
            vodSession = applicationSession.getVodSession();

            if (liveSession != null) {
                if (listener != null) {
                    listener.onStateChanged(StbState.STB_ON_LIVE_SESSION, decoderType);
                }
            } else if (vodSession != null) {
                if (listener != null) {
                    listener.onStateChanged(StbState.STB_ON_VOD_SESSION, decoderType);
                }
            } else {
                if (listener != null) {
                    listener.onStateChanged(StbState.STB_ON_NO_SESSION, decoderType);
                }
            }
        } else {
            // A null session reports STB_ON_NO_SESSION but leaves the stored sessions as they
            // were.
            if (listener != null) {
                listener.onStateChanged(StbState.STB_ON_NO_SESSION, decoderType);
            }
        }
    }

}
