/*
 * Android bound service that owns a ConnectionManager to a set-top box and turns its events into
 * callbacks on three static listener sets. A subclass supplies the connection setup through
 * createManager, which onCreate wraps in the manager; connect then hands the manager three
 * forwarding listeners. Each forwarded event is packed into a Message, with enum ordinals and
 * booleans in arg1 and strings or sessions in obj. It is posted to a Handler whose callback
 * unpacks it and calls the registered listeners. Command methods forward to the current connection
 * and throw NOT_CONNECTED when there is none.
 */
package com.welvelia.android.tv.remote.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.HomeSection;
import com.welvelia.android.tv.model.remote.PlayTarget;
import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.model.remote.RcKey;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.remote.callback.RemoteListener;
import com.welvelia.android.tv.remote.callback.ScanListener;
import com.welvelia.android.tv.remote.callback.SettingsListener;
import com.welvelia.android.tv.remote.connection.ConnectionContext;
import com.welvelia.android.tv.remote.connection.ConnectionManager;
import com.welvelia.android.tv.remote.connection.ConnectionManager.ConnectionState;
import com.welvelia.android.tv.remote.session.ApplicationSession;
import com.welvelia.android.tv.service.RemoteControl.RemoteControlException;
import com.welvelia.android.tv.service.RemoteControl.RemoteControlException.RemoteControlErrorCode;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.upnp.ResultCallback2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base service handling communication with the remote controlled player.
 */
public abstract class RCServiceAbs extends Service {

    /**
     * The logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(RCServiceAbs.class);

    // =========================================================================
    // Listeners
    // =========================================================================
    /**
     * Listeners for remote control events.
     */
    private final static CopyOnWriteArraySet<RemoteListener> mainListeners = new CopyOnWriteArraySet<RemoteListener>();
    /**
     * Listeners for player settings events.
     */
    private final static CopyOnWriteArraySet<SettingsListener> playbackListeners = new CopyOnWriteArraySet<SettingsListener>();
    /**
     * Listeners for search result events.
     */
    private final static CopyOnWriteArraySet<ScanListener> epgListeners = new CopyOnWriteArraySet<ScanListener>();

    /**
     * Placeholder, currently does nothing.
     */
    private static void refreshCallbacks() {
    }

    /**
     * Placeholder, currently does nothing.
     */
    private static void refreshSessions() {
    }

    /**
     * Placeholder, currently does nothing.
     */
    private static void refreshDevices() {
    }

    /**
     * Refresh current devices, sessions and callbacks before notify listeners.
     */
    private static void refreshState() {
        // Runs before every dispatched message and after each listener add or remove, in this
        // fixed order: callbacks, sessions, devices.
        refreshCallbacks();
        refreshSessions();
        refreshDevices();
    }

    /**
     * Handler.
     */
    private final Handler handler = new Handler(new MessageCallback());

    /**
     * Connection manager.
     */
    private ConnectionManager remoteManager;

    /**
     * Binder.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Listen for client remote control events.
     */
    private final RemoteListener eventListener = new RemoteListener() {
        @Override
        public void onStateChanged(final ConnectionState state) {
            // The state travels as its ordinal in arg1, with arg2 unused at -1. The callback maps
            // it back through ConnectionState.values() after a range check.
            handler.sendMessage(handler.obtainMessage(101, state.ordinal(), -1));
        }

        @Override
        public void onDeviceFound(final String deviceUid, final DecoderType deviceType) {
            // Device events carry the decoder type ordinal in arg1 and the device uid in obj;
            // codes 210, 211 and 212 tell found, lost and error apart.
            handler.sendMessage(handler.obtainMessage(210, deviceType.ordinal(), -1, deviceUid));
        }

        @Override
        public void onDeviceLost(final String deviceUid, final DecoderType deviceType) {
            handler.sendMessage(handler.obtainMessage(211, deviceType.ordinal(), -1, deviceUid));
        }

        @Override
        public void onDeviceError(final String deviceUid, final DecoderType deviceType) {
            handler.sendMessage(handler.obtainMessage(212, deviceType.ordinal(), -1, deviceUid));
        }

    };

    /**
     * Listen for settings playback events.
     */
    private final SettingsListener playbackListener = new SettingsListener() {

        @Override
        public void onPositionChanged(final int position) {
            // Integer values such as position and volume pass through arg1 unchanged, while the
            // boolean events below send 1 for true and 0 for false.
            handler.sendMessage(handler.obtainMessage(204, position, -1));
        }

        @Override
        public void onVolumeChanged(final int volume) {
            handler.sendMessage(handler.obtainMessage(203, volume, -1));
        }

        @Override
        public void onPlayingChanged(final boolean state) {
            handler.sendMessage(handler.obtainMessage(208, state ? 1 : 0, -1));
        }

        @Override
        public void onConnectedChanged(final boolean state) {
            handler.sendMessage(handler.obtainMessage(205, state ? 1 : 0, -1));
        }

        @Override
        public void onMuteChanged(final boolean state) {
            handler.sendMessage(handler.obtainMessage(201, state ? 1 : 0, -1));
        }

        @Override
        public void onReadyChanged(final boolean state) {
            handler.sendMessage(handler.obtainMessage(209, state ? 1 : 0, -1));
        }

    };

    /**
     * Listen for search result events.
     */
    private final ScanListener epgListener = new ScanListener() {

        @Override
        public void onMessage(final ApplicationSession session, final DecoderType decoderType) {
            // The session object rides in obj and is passed as is to each ScanListener, together
            // with the decoded decoder type.
            handler.sendMessage(handler.obtainMessage(300, decoderType.ordinal(), -1, session));
        }

    };

    /**
     * Runs on the looper of the thread that constructed the service, so listeners are called there
     * rather than on the thread that raised the event.
     */
    class MessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(final Message msg) {
            // Stays true for every known code, even when an out-of-range ordinal skips the
            // dispatch; only the default branch reports the message as unhandled.
            boolean result = true;

            refreshState();

            // CopyOnWriteArraySet iterators walk a snapshot. A listener that registers or
            // unregisters during a callback therefore does not disturb the current loop and only
            // takes effect for later messages.
            final Iterator<RemoteListener> mainIterator = mainListeners.iterator();
            final Iterator<SettingsListener> playbackIterator = playbackListeners.iterator();
            final Iterator<ScanListener> epgIterator = epgListeners.iterator();

            // Message codes match the ones posted by the listeners above
            switch (msg.what) {
                case 101:
                    // An ordinal outside the enum's range drops the message instead of indexing
                    // past the values array.
                    if (msg.arg1 >= 0 && msg.arg1 < ConnectionState.values().length) {
                        final ConnectionState state = ConnectionState.values()[msg.arg1];
                        while (mainIterator.hasNext()) {
                            mainIterator.next().onStateChanged(state);
                        }
                    }
                    break;

                case 210:
                    if (msg.arg1 >= 0 && msg.arg1 < DecoderType.values().length) {
                        final DecoderType type = DecoderType.values()[msg.arg1];
                        // The cast relies on the sender putting a String in obj, as onDeviceFound
                        // does.
                        final String uid = (String) msg.obj;
                        while (mainIterator.hasNext()) {
                            mainIterator.next().onDeviceFound(uid, type);
                        }
                    }
                    break;

                case 211:
                    if (msg.arg1 >= 0 && msg.arg1 < DecoderType.values().length) {
                        final DecoderType deviceType = DecoderType.values()[msg.arg1];
                        final String uid = (String) msg.obj;
                        while (mainIterator.hasNext()) {
                            mainIterator.next().onDeviceLost(uid, deviceType);
                        }
                    }
                    break;

                case 212:
                    if (msg.arg1 >= 0 && msg.arg1 < DecoderType.values().length) {
                        final DecoderType type = DecoderType.values()[msg.arg1];
                        final String uid = (String) msg.obj;
                        while (mainIterator.hasNext()) {
                            mainIterator.next().onDeviceError(uid, type);
                        }
                    }
                    break;

                case 203:
                    // Settings events need no range check, because arg1 holds the raw value, such
                    // as a volume level, rather than an enum ordinal.
                    while (playbackIterator.hasNext()) {
                        playbackIterator.next().onVolumeChanged(msg.arg1);
                    }
                    break;

                case 201:
                    while (playbackIterator.hasNext()) {
                        // Any nonzero arg1 reads as true, matching the 1 or 0 written by
                        // onMuteChanged.
                        playbackIterator.next().onMuteChanged(msg.arg1 != 0);
                    }
                    break;

                case 205:
                    while (playbackIterator.hasNext()) {
                        playbackIterator.next().onConnectedChanged(msg.arg1 != 0);
                    }
                    break;

                case 208:
                    while (playbackIterator.hasNext()) {
                        playbackIterator.next().onPlayingChanged(msg.arg1 != 0);
                    }
                    break;

                case 204:
                    while (playbackIterator.hasNext()) {
                        playbackIterator.next().onPositionChanged(msg.arg1);
                    }
                    break;

                case 209:
                    while (playbackIterator.hasNext()) {
                        playbackIterator.next().onReadyChanged(msg.arg1 != 0);
                    }
                    break;

                case 300:
                    if (msg.arg1 >= 0 && msg.arg1 < DecoderType.values().length) {
                        final DecoderType decoderType = DecoderType.values()[msg.arg1];
                        final ApplicationSession session = (ApplicationSession) msg.obj;
                        while (epgIterator.hasNext()) {
                            epgIterator.next().onMessage(session, decoderType);
                        }
                    }
                    break;

                default:
                    // Returning false lets the Handler fall back to its own handleMessage for
                    // codes this callback does not know.
                    result = false;
                    break;
            }

            return result;
        }
    }

    // =========================================================================
    // Service
    // =========================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // createManager is called once per service creation. Every other instance method reaches
        // the connection through this manager, so they need onCreate to have run and onDestroy not
        // yet.
        remoteManager = new ConnectionManager(createManager());
    }

    @Override
    public void onDestroy() {
        // After the base teardown, the manager is disconnected and the listener sets are cleared.
        // Because the sets are static, clearing them drops the registrations of every client,
        // including ones added before this instance existed.
        super.onDestroy();

        if (remoteManager != null) {
            // Disconnects before dropping the reference. Afterwards, methods that use
            // remoteManager, such as connect, have no manager until the service is created again.
            remoteManager.disconnect();
            remoteManager = null;
        }

        // Clear listeners
        RCServiceAbs.mainListeners.clear();
        RCServiceAbs.playbackListeners.clear();
        RCServiceAbs.epgListeners.clear();
    }

    @Override
    public int onStartCommand(final Intent intent, final int waitFlags, final int startId) {
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which this method ignores anyway.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Every client gets the same LocalBinder, which serves only callers in the same process.
        return binder;
    }

    // =========================================================================
    // Local Binder
    // =========================================================================

    /**
     * Local binder.
     */
    public class LocalBinder extends Binder {
        /**
         * Getter.
         * 
         * @return the parent service.
         */
        public RCServiceAbs getService() {
            // Returns the enclosing service instance, letting a bound client call the command
            // methods directly.
            return RCServiceAbs.this;
        }
    }

    /**
     * Static, so listeners can be registered before the service is bound or even created. They
     * stay until removed or until onDestroy clears them.
     */
    public static void addListeners(final RemoteListener listener, final SettingsListener settings) {
        // Null arguments are skipped, so a caller can register just one kind of listener. A
        // listener already present is kept once, since the sets ignore duplicates by equals.
        if (listener != null) {
            mainListeners.add(listener);
        }
        if (settings != null) {
            playbackListeners.add(settings);
        }
        refreshState();
    }

    /**
     * Adds a search result listener to the shared set that receives the code 300 messages.
     */
    public static void addEpgListener(final ScanListener listener) {
        if (listener != null) {
            epgListeners.add(listener);
        }
        refreshState();
    }

    public static void removeListeners(final RemoteListener listener, final SettingsListener settings) {
        // Removal mirrors addListeners: nulls are ignored, and removing an absent listener has no
        // effect.
        if (listener != null) {
            mainListeners.remove(listener);
        }
        if (settings != null) {
            playbackListeners.remove(settings);
        }
        refreshState();
    }

    public static void removeEpgListener(final ScanListener listener) {
        if (listener != null) {
            epgListeners.remove(listener);
        }
        refreshState();
    }

    public void connect() {
        // Hands the manager the three forwarding listeners, whose events then reach the registered
        // listeners through the handler.
        remoteManager.connect(eventListener, playbackListener, epgListener);
    }

    public void disconnect() {
        remoteManager.disconnect();
    }

    public ConnectionState getConnectionState() {
        return remoteManager.getState();
    }

    public DecoderType getDecoderType() {
        // Falls back to NONE both when there is no connection and when reading the device model
        // throws, so callers get a type instead of an exception.
        DecoderType result = DecoderType.NONE;
        if (remoteManager.getConnection() != null) {
            try {
                result = remoteManager.getConnection().getDeviceModel();
            }
            catch (Exception e) {
                result = DecoderType.NONE;
            }
        }

        return result;
    }

    public void sendCommand(final RcCommand command) throws RemoteControlException {
        // Each command method checks for a live connection first and reports its absence as a
        // NOT_CONNECTED RemoteControlException.
        if (remoteManager.getConnection() == null) {
            throw new RemoteControlException(RemoteControlErrorCode.NOT_CONNECTED);
        }

        remoteManager.getConnection().sendCommand(command);
    }

    public void sendConfiguration(final HomeSection section) throws RemoteControlException {
        if (remoteManager.getConnection() == null) {
            throw new RemoteControlException(RemoteControlErrorCode.NOT_CONNECTED);
        }

        remoteManager.getConnection().setHomeSection(section);
    }

    public void playChannel(final SFRChannel channel) throws RemoteControlException {
        // A null channel returns silently before the connection check, so it never throws.
        if (channel == null) {
            return;
        }
        if (remoteManager.getConnection() == null) {
            throw new RemoteControlException(RemoteControlErrorCode.NOT_CONNECTED);
        }
        // The decoder model decides how a channel is started. DSL Evolution and Netgem boxes
        // receive the channel's reserved extra as search text, while STB7 and fibre boxes get a
        // PLAY_TV request whose bundle holds the channel reference.
        switch (getDecoderType()) {
            case DECODEUR_DSL_EVOLUTION:
            case DECODEUR_DSL_NETGEM:
                sendSearch(channel.getExtra(SFRChannel.ExtraKeys.reservedExtra));
                break;
            case DECODEUR_DSL_STB7:
            {
                final Bundle playParams = new Bundle();
                // STB7 uses the same reserved extra as the DSL path, but sends it under the
                // BUNDLE_KEY_FTTB_PLAY_TV key with no result callback.
                playParams.putString("BUNDLE_KEY_FTTB_PLAY_TV", channel.getExtra(SFRChannel.ExtraKeys.reservedExtra));
                remoteManager.getConnection().playContent(PlayTarget.PLAY_TV, playParams, null);
                break;
            }
            case DECODEUR_FIBRE_ONE_BOX:
            {
                final Bundle playParams = new Bundle();
                // TextUtils.isEmpty treats null and an empty string alike, so the zapping id is
                // used only when present. Otherwise the numeric channel extra is sent under the
                // same key.
                if (!TextUtils.isEmpty(channel.getExtra(SFRChannel.GaiaIds.zappingIdKey))) {
                    playParams.putString("BUNDLE_KEY_FTTB_PLAY_TV", channel.getExtra(SFRChannel.GaiaIds.zappingIdKey));
                }
                else {
                    playParams.putString("BUNDLE_KEY_FTTB_PLAY_TV", channel.getExtra(SFRChannel.ExtraKeys.numNcExtra));
                }
                remoteManager.getConnection().playContent(PlayTarget.PLAY_TV, playParams, null);
                break;
            }
            default:
                // Any other model, including the NONE returned when the device model cannot be
                // read, is reported as NOT_CONNECTED even though a connection exists.
                throw new RemoteControlException(RemoteControlErrorCode.NOT_CONNECTED);
        }
    }

    public void sendText(final String text) throws RemoteControlException {
        if (remoteManager.getConnection() == null) {
            throw new RemoteControlException(RemoteControlErrorCode.NOT_CONNECTED);
        }

        // Sends the text through the connection's sendRaw, unlike sendSearch, which uses its
        // sendText.
        remoteManager.getConnection().sendRaw(text);
    }

    public void playContent(final PlayTarget target, final Bundle parameters, final ResultCallback2<Void> listener) throws RemoteControlException {
        if (remoteManager.getConnection() == null) {
            throw new RemoteControlException(RemoteControlErrorCode.NOT_CONNECTED);
        }

        // The listener is passed to the connection unchanged; playChannel passes null here.
        remoteManager.getConnection().playContent(target, parameters, listener);
    }

    public boolean execute(final Subscription action) throws ServiceException {
        if (remoteManager.getConnection() == null) {
            throw new RemoteControlException(RemoteControlErrorCode.NOT_CONNECTED);
        }

        // Returns the connection's answer to the subscription check. A missing connection still
        // surfaces as a RemoteControlException.
        return remoteManager.getConnection().checkSubscription(action);
    }

    public void sendKey(final char key) throws RemoteControlException {
        if (remoteManager.getConnection() == null) {
            throw new RemoteControlException(RemoteControlErrorCode.NOT_CONNECTED);
        }

        remoteManager.getConnection().sendChar(key);
    }

    public void sendSearch(final String text) throws RemoteControlException {
        if (remoteManager.getConnection() == null) {
            throw new RemoteControlException(RemoteControlErrorCode.NOT_CONNECTED);
        }

        remoteManager.getConnection().sendText(text);
    }

    public void stopPlayback() throws RemoteControlException {
        if (remoteManager.getConnection() == null) {
            throw new RemoteControlException(RemoteControlErrorCode.NOT_CONNECTED);
        }

        remoteManager.getConnection().sendSpace();
    }

    public void sendDigit(final int digit) throws RemoteControlException {
        if (remoteManager.getConnection() == null) {
            throw new RemoteControlException(RemoteControlErrorCode.NOT_CONNECTED);
        }

        remoteManager.getConnection().setVolume(digit);
    }

    public boolean requestVolume(final ResultCallback2<Integer> callback) {
        // Unlike the command methods, queries without a connection return a default instead of
        // throwing: false here, null for getCurrentInfo and -1 for getCurrentPosition.
        boolean result = false;
        if (remoteManager.getConnection() != null) {
            result = remoteManager.getConnection().requestVolume(callback);
        }

        return result;
    }

    public RcKey getCurrentInfo() {
        RcKey result = null;
        if (remoteManager.getConnection() != null) {
            result = remoteManager.getConnection().getInfo();
        }

        return result;
    }

    public int getCurrentPosition() {
        // -1 marks the case with no connection; otherwise the connection's getState value is
        // returned as is.
        int result = -1;
        if (remoteManager.getConnection() != null) {
            result = remoteManager.getConnection().getState();
        }

        return result;
    }

    public ApplicationSession getCurrentDetails() throws RemoteControlException {
        if (remoteManager.getConnection() == null) {
            throw new RemoteControlException(RemoteControlErrorCode.NOT_CONNECTED);
        }

        // Returns the connection's current ApplicationSession, the same type delivered to
        // ScanListeners with code 300.
        return remoteManager.getConnection().getRemoteSession();
    }

    /**
     * Called once from onCreate; the returned context is wrapped in the ConnectionManager that all
     * other instance methods use.
     */
    public abstract ConnectionContext createManager();
}
