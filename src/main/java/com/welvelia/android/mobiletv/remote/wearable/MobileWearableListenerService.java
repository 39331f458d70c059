/*
 * Receives data items sent from a paired wearable on the phone side and turns them into
 * set-top-box remote actions. onCreate caches the application's RemoteControl, and onDataChanged
 * routes each changed item by its URI path: volume items press a key, "/notif" items go through
 * handleWearMessage, "/command" items go to WearRemoteConnector.dispatchKey, and search items send
 * text to one decoder type. Peer connect and disconnect toggle the static
 * WearRemoteConnector.connected flag. When the wearable reports WEAR_REMOTE_STARTED, a decoder
 * listener is added so that later decoder changes push channel, power and volume state back
 * through WearRemoteConnector.
 */
package com.welvelia.android.mobiletv.remote.wearable;

import android.content.Context;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.WearRemote;
import com.welvelia.android.tv.service.RemoteControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Iterator;

/*
 * Wear listener service which receive wear commands on the mobile side
 *
 */
public class MobileWearableListenerService extends WearableListenerService {

    private static final Logger LOG = LoggerFactory.getLogger(MobileWearableListenerService.class);

    private Context context;
    private SFRTVApplication app;
    private RemoteControl tvRemote;
    // Remote control that already carries the decoder listener, shared across service instances.
    private static RemoteControl listenedRemote;

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        this.app = (SFRTVApplication) context.getApplicationContext();
        // The remote is read once here, and every later event handled by this service instance
        // uses this same object.
        this.tvRemote = app.getServiceProvider().getRemoteControl();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        // The flag is a static field on WearRemoteConnector, so it is shared by every user of the
        // connector.
        WearRemoteConnector.connected = false;
    }

    @Override
    public void onPeerConnected(Node peer) {
        WearRemoteConnector.connected = true;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        final Iterator<DataEvent> iterator = dataEvents.iterator();
        while (iterator.hasNext()) {
            final DataEvent event = iterator.next();
            // The map item is built for every event, before the type check, and is reused by all
            // path branches below.
            final DataMapItem dataItem = DataMapItem.fromDataItem(event.getDataItem());

            // Only changed items are handled; deleted items fall through with no action.
            if (event.getType() == DataEvent.TYPE_CHANGED) {

                if ("/volume_wear_to_stb".equals(event.getDataItem().getUri().getPath())) {
                    final int volume = dataItem.getDataMap().getInt("volume_wear_to_stb");
                    try {
                        // The wearable's integer is passed as the key to press, and a
                        // RemoteControlException is dropped without feedback.
                        tvRemote.pressKey(volume);
                    } catch (RemoteControl.RemoteControlException ignore) {
                    }
                }
                if ("/notif".equals(event.getDataItem().getUri().getPath())) {
                    final String notif = dataItem.getDataMap().getString("notif");
                    final String notifText = dataItem.getDataMap().getString("notif_text");
                    // WearRemoteEvent.valueOf throws if the sent name matches no constant or is
                    // null, and that exception is not caught here.
                    handleWearMessage(WearRemote.WearRemoteEvent.valueOf(notif), notifText);
                }
                if ("/command".equals(event.getDataItem().getUri().getPath())) {
                    final String key = dataItem.getDataMap().getString("command");
                    // A command sent without a channel id reaches dispatchKey with -1.
                    final int channelId = dataItem.getDataMap().getInt("channel_id", -1);
                    WearRemoteConnector.getInstance(this).dispatchKey(WearRemote.WearKey.valueOf(key), channelId);
                }
                if ("/search_wear_to_stb".equals(event.getDataItem().getUri().getPath())) {
                    final String query = dataItem.getDataMap().getString("search_wear_to_stb");
                    try {
                        // Only DECODEUR_FIBRE_ONE_BOX takes the query; for any other decoder type
                        // the search is silently ignored.
                        switch (tvRemote.getDecoderType()) {
                            case DECODEUR_FIBRE_ONE_BOX:
                                // Null or empty queries send nothing.
                                if(query != null && !query.equals("")) {
                                    tvRemote.sendText(query);
                                }
                                break;
                        }
                    } catch (RemoteControl.RemoteControlException ignore) {
                    }
                }
            }
        }
    }

    /**
     * Only WEAR_REMOTE_STARTED triggers work; the message text is not read by this switch.
     */
    private void handleWearMessage(WearRemote.WearRemoteEvent event, String message) {
        switch (event) {
            case WEAR_REMOTE_STARTED:
                // The comparison is by reference, so a repeated start with the same remote does
                // not add a second listener, while a new RemoteControl object gets one.
                if (listenedRemote != tvRemote) {
                    listenedRemote = tvRemote;
                    // The application context is used so the listener does not hold this service
                    // instance.
                    tvRemote.addListener(createDecoderListener(context.getApplicationContext()));
                }
                break;
        }
    }

    /**
     * Static so the listener keeps no reference to the service. Each decoder change is forwarded
     * to WearRemoteConnector.onChannelChanged, and for every type except NONE the power state and
     * volume are re-sent to the wearable.
     */
    private static RemoteControl.RemoteControlListener createDecoderListener(final Context appContext) {
        return new RemoteControl.RemoteControlListener() {
            @Override
            public void onDecoderChanged(DecoderType decoderType) {
                final WearRemoteConnector wearRemoteConnector = WearRemoteConnector.getInstance(appContext);
                wearRemoteConnector.onChannelChanged(decoderType);
                switch (decoderType) {
                    case NONE:
                        break;
                    default:
                        wearRemoteConnector.resendPowerState();
                        wearRemoteConnector.resendVolume();
                        break;
                }
            }
        };
    }
}
