/*
 * Bridges a wearable to the set-top box remote control, in both directions. The constructor builds
 * and connects a GoogleApiClient with the Wearable API; once connected it checks for paired nodes
 * and, if any exist, registers itself with RCService so the decoder's callbacks start reaching it.
 * Those callbacks push decoder type, power and volume to the wearable as urgent timestamped data
 * items on fixed paths. Keys coming from the wearable enter through dispatchKey and become
 * RcCommand releases; while the decoder is offline, the first key is held in pendingKey and
 * replayed when onStateChanged reports CONNECTED.
 */
package com.welvelia.android.mobiletv.remote.wearable;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.HomeSection;
import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.model.remote.WearRemote;
import com.welvelia.android.tv.remote.connection.ConnectionManager;
import com.welvelia.android.tv.remote.callback.RemoteListener;
import com.welvelia.android.tv.remote.callback.SettingsListener;
import com.welvelia.android.tv.root.background.rc.RCService;
import com.welvelia.android.tv.root.helpers.StateListener;
import com.welvelia.android.tv.service.RemoteControl;

/**
 * The two GoogleApiClient interfaces decide whether the listeners are registered at all;
 * RemoteListener, SettingsListener and StateListener deliver decoder events, most of which are
 * ignored here.
 */
public class WearRemoteConnector
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        RemoteListener,
        SettingsListener,
        StateListener {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(WearRemoteConnector.class);

    private Context context;
    private SFRTVApplication application;

    private GoogleApiClient apiClient;
    private RemoteControl remoteController;
    /**
     * Holds at most one key awaiting a decoder connection; it is cleared when replayed in
     * onStateChanged or dropped on DISCONNECTED.
     */
    private WearCommand pendingKey;
    /**
     * Created on the first getInstance call and reused afterwards, so the context passed to later
     * calls is ignored.
     */
    private static WearRemoteConnector instance;
    /**
     * Public and static, so it is shared by every instance; it is written only by
     * startRemoteService and stopRemoteService.
     */
    public static boolean connected = false;
    private boolean pendingSync = false;
    /**
     * Last values reported by the decoder, cached so that resendPowerState and resendVolume can
     * push them again; they default to false and 0 until the first update.
     */
    private boolean powerState;
    private int volume;

    /**
     * Reports whether the last node query found a wearable, not whether the decoder itself is
     * connected.
     */
    @Override
    public boolean isReady() {
        return connected;
    }

    /**
     * connect() is asynchronous: the connection callbacks arrive later, and until onConnected
     * finds a node no decoder events are received.
     */
    public WearRemoteConnector(Context context) {
        super();
        this.context = context;
        // Requires the application context to be an SFRTVApplication, otherwise the cast throws
        // ClassCastException.
        application = (SFRTVApplication) context
                .getApplicationContext();

        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        apiClient.connect();

        remoteController = application.getServiceProvider().getRemoteControl();
    }

    public static WearRemoteConnector getInstance(Context context) {
        if (instance == null) {
            instance = new WearRemoteConnector(context);
        }

        return instance;
    }


    @Override
    public void onConnected(Bundle bundle) {
        // The node list is fetched asynchronously, and the result callback decides whether the
        // decoder listeners are attached.
        Wearable.NodeApi
                .getConnectedNodes(apiClient)
                .setResultCallback(

                        new ResultCallback() { // check if a wearable is connected
                            @Override
                            public void onResult(Result result) {
                                handleNodes((NodeApi.GetConnectedNodesResult) result);
                            }


                            public void handleNodes(NodeApi.GetConnectedNodesResult result) {
                                for (Node node : result.getNodes()) {
                                }
                                // With no node connected, the listeners are removed so that
                                // decoder events are not published to an absent watch.
                                if (result.getNodes().size() == 0) {
                                    stopRemoteService();
                                } else {
                                    startRemoteService();
                                }
                            }
                        }
                );
    }

    /**
     * A suspended connection is treated like having no wearable: the flag drops and the listeners
     * are removed until a new onConnected runs.
     */
    @Override
    public void onConnectionSuspended(int i) {
        stopRemoteService();
    }

    /**
     * A failed connection likewise leaves the connector inactive; nothing here retries the
     * connection.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        stopRemoteService();
    }

    private void startRemoteService() {
        connected = true;
        // Passes this instance for both listener arguments.
        RCService.addListeners(this, this);
    }

    private void stopRemoteService() {
        connected = false;
        RCService.removeListeners(this, this);
    }

    @Override
    public void onStateChanged(ConnectionManager.ConnectionState state) {
        // On CONNECTED, the decoder type is published first, then the held key is replayed and the
        // volume cache is refreshed. Because the remote now reports connected, dispatchCommand
        // takes the sending branch. pendingKey is nulled only afterwards, so if the remote dropped
        // again in between, dispatchKey would not store a new key and the held one would be
        // discarded.
        switch (state) {
            case CONNECTED:
                onChannelChanged(remoteController.getDecoderType());

                if (pendingKey != null) {
                    dispatchCommand(pendingKey);
                    pendingKey = null;
                }

                // Caches the value of remoteController.getState() as the volume that resendVolume
                // will send.
                volume = remoteController.getState();
                break;

            // Disconnection discards any held key and publishes DecoderType.NONE so the wearable
            // sees no box.
            case DISCONNECTED:
                pendingKey = null;
                onChannelChanged(DecoderType.NONE);
                break;
        }
    }

    @Override
    public void onDeviceFound(String deviceUdn, DecoderType deviceDecodeType) {
    }

    @Override
    public void onDeviceLost(String deviceUdn, DecoderType deviceDecodeType) {
    }

    @Override
    public void onDeviceError(String deviceUdn, DecoderType deviceDecodeType) {
    }

    @Override
    public void onMuteChanged(boolean isMute) {
    }

    /**
     * Caches the value before sending it so that a later resendVolume repeats it even if this send
     * was skipped because the client was down.
     */
    @Override
    public void onVolumeChanged(int volume) {
        this.volume = volume;
        sendVolume(volume);
    }

    @Override
    public void onPositionChanged(int position) {
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
    }

    /**
     * The decoder's connected flag is what is published as the box power state.
     */
    @Override
    public void onConnectedChanged(boolean isConnected) {
        powerState = isConnected;
        sendPowerState(isConnected);
    }

    @Override
    public void onReadyChanged(boolean isReady) {
    }

    /**
     * Publishes the decoder type's ordinal under /stb_connected, so the receiving side must use
     * the same enum order. A null type or a disconnected client sends nothing, and nothing is
     * queued for later.
     */
    @Override
    public void onChannelChanged(DecoderType decoderType) {
        if (null != decoderType && apiClient.isConnected()) {

            PutDataMapRequest psDataMapReq = PutDataMapRequest.create("/stb_connected");
            psDataMapReq.getDataMap().putInt("stb_type", decoderType.ordinal());

            // The timestamp makes each put differ from the previous item, since the Data API
            // notifies listeners only when an item's content changes.
            psDataMapReq.getDataMap().putLong("timestamp", DateUtils.now());

            // Urgent items are synced to the wearable right away instead of being batched.
            psDataMapReq.setUrgent();
            PutDataRequest psPutDataReq = psDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, psPutDataReq);
        }
    }

    public void resendPowerState() {
        sendPowerState(powerState);
    }

    private void sendPowerState(boolean isConnected) {
        if (apiClient.isConnected()) {

            PutDataMapRequest psDataMapReq = PutDataMapRequest.create("/stb_power_state");
            psDataMapReq.getDataMap().putBoolean("stb_power_state", isConnected);
            psDataMapReq.getDataMap().putLong("timestamp", DateUtils.now());
            psDataMapReq.setUrgent();
            PutDataRequest psPutDataReq = psDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, psPutDataReq);

        }
    }

    public void resendVolume() {
        sendVolume(volume);
    }

    /**
     * Same pattern as sendPowerState, on a different path; the path name and the value key are the
     * same string.
     */
    private void sendVolume(int volume) {
        if (apiClient.isConnected()) {
            PutDataMapRequest psDataMapReq = PutDataMapRequest.create("/volume_stb_to_wear");
            psDataMapReq.getDataMap().putInt("volume_stb_to_wear", volume);
            psDataMapReq.getDataMap().putLong("timestamp", DateUtils.now());
            psDataMapReq.setUrgent();
            PutDataRequest psPutDataReq = psDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, psPutDataReq);

        }
    }

    /**
     * If connecting throws, the key held by dispatchKey stays pending until a CONNECTED or
     * DISCONNECTED state arrives.
     */
    private void refreshRemote() {
        try {
            remoteController.connect();
        } catch (RemoteControl.RemoteControlException e) {
        }
    }

    private void dispatchCommand(WearCommand key) {
        dispatchKey(key.command, key.channelId);
    }

    /**
     * Sends one wearable key to the decoder, or holds it and asks the remote to connect. channelId
     * is read only for GOTO_APP.
     */
    public void dispatchKey(WearRemote.WearKey key, int channelId) {
        try {
            if (!remoteController.isConnected()) {
                // keep the key to replay it once the decoder is connected
                if (pendingKey == null) {
                    // Only the first key is held. For example, if UP then DOWN are pressed while
                    // offline, only UP is replayed, although both presses trigger refreshRemote.
                    pendingKey = new WearCommand(key, channelId);
                }

                refreshRemote();
            } else {
                // Every key is sent as a RELEASE press of the matching RcKeyCode; VOLUME maps to
                // VOLUME_CHANGE. A WearKey with no case here sends nothing.
                switch (key) {
                    case UP:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.GO_UP, RcCommand.RcPressType.RELEASE));
                        break;
                    case DOWN:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.GO_DOWN, RcCommand.RcPressType.RELEASE));
                        break;
                    case RIGHT:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.GO_RIGHT, RcCommand.RcPressType.RELEASE));
                        break;
                    case LEFT:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.GO_LEFT, RcCommand.RcPressType.RELEASE));
                        break;
                    case OK:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.OK, RcCommand.RcPressType.RELEASE));
                        break;
                    case BACK:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.BACK, RcCommand.RcPressType.RELEASE));
                        break;

                    case HOME:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.HOME, RcCommand.RcPressType.RELEASE));
                        break;
                    case POWER:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.POWER, RcCommand.RcPressType.RELEASE));
                        break;

                    case VOLUME:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.VOLUME_CHANGE, RcCommand.RcPressType.RELEASE));
                        break;
                    case VOLUME_DOWN:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.VOLUME_LESS, RcCommand.RcPressType.RELEASE));
                        break;
                    case VOLUME_MUTE:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.VOLUME_MUTE, RcCommand.RcPressType.RELEASE));
                        break;
                    case VOLUME_UP:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.VOLUME_MORE, RcCommand.RcPressType.RELEASE));
                        break;

                    case CHANNEL_DOWN:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.CHANNEL_DOWN, RcCommand.RcPressType.RELEASE));
                        break;
                    case CHANNEL_UP:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.CHANNEL_UP, RcCommand.RcPressType.RELEASE));
                        break;

                    case PLAY_PAUSE:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.PLAY_PAUSE, RcCommand.RcPressType.RELEASE));
                        break;
                    case STOP:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.STOP, RcCommand.RcPressType.RELEASE));
                        break;

                    case KEYBOARD_0:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.KEYBOARD_0, RcCommand.RcPressType.RELEASE));
                        break;
                    case KEYBOARD_1:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.KEYBOARD_1, RcCommand.RcPressType.RELEASE));
                        break;
                    case KEYBOARD_2:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.KEYBOARD_2, RcCommand.RcPressType.RELEASE));
                        break;
                    case KEYBOARD_3:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.KEYBOARD_3, RcCommand.RcPressType.RELEASE));
                        break;
                    case KEYBOARD_4:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.KEYBOARD_4, RcCommand.RcPressType.RELEASE));
                        break;
                    case KEYBOARD_5:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.KEYBOARD_5, RcCommand.RcPressType.RELEASE));
                        break;
                    case KEYBOARD_6:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.KEYBOARD_6, RcCommand.RcPressType.RELEASE));
                        break;
                    case KEYBOARD_7:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.KEYBOARD_7, RcCommand.RcPressType.RELEASE));
                        break;
                    case KEYBOARD_8:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.KEYBOARD_8, RcCommand.RcPressType.RELEASE));
                        break;
                    case KEYBOARD_9:
                        remoteController.sendCommand(new RcCommand(RcCommand.RcKeyCode.KEYBOARD_9, RcCommand.RcPressType.RELEASE));
                        break;

                    case GOTO_APP:
                        // channelId is an index into HomeSection.values(). For example, with four
                        // sections, ids 0 to 3 open a section, while 4 or -1 are silently ignored.
                        if (channelId >= 0 && channelId < HomeSection.values().length) {
                            remoteController.openSection(HomeSection.values()[channelId]);
                        }
                        break;
                }
            }
        } catch (RemoteControl.RemoteControlException e) {
            // A failed send is only logged; the key is neither held nor retried.
            LOG.warn("Could not send wear key " + key, e);
        }
    }
}
