/*
 * Receives Wearable data-item changes and peer disconnections on the watch and re-broadcasts them
 * as intents with the action "com.welvelia.android.mobiletv.FROM_WEAR_LISTENER". Each intent
 * carries one extra named after the event. onDataChanged dispatches on the data item's URI path
 * and handles only TYPE_CHANGED events, so deleted items are ignored. For the STB-connected path
 * it also creates a module for the reported box type before broadcasting. WearableRcActivity
 * registers a receiver for that action while it is started and reacts to each extra it finds.
 */
package com.welvelia.android.mobiletv;

import android.content.Intent;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.welvelia.android.mobiletv.appmanager.ModuleFactory;
import com.welvelia.android.tv.model.remote.StbType;

/**
 * Service listening to data items sent from the mobile device and forwarding them to the remote activity.
 */
public class WatchWearableListenerService extends WearableListenerService {

    /**
     * Simple name of this class.
     */
    public static final String TAG = WatchWearableListenerService.class.getSimpleName();

    private int version = 1;
    
	@Override
	public void onCreate() {
		super.onCreate();

	}
	
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        
    	for (DataEvent dataEvent : dataEvents) {
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
            	
            	if ("/stb_connected".equals(dataEvent.getDataItem().getUri().getPath())) {
	                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
	                
	                // The value is an ordinal index into StbType.values(), not the enum itself.
	                int stbTypeIndex = dataMapItem.getDataMap().getInt("stb_type");
                    // The bounds test stops a bad index from throwing
                    // ArrayIndexOutOfBoundsException, and NONE is excluded so no module is created
                    // when no box is present. The broadcast below still sends the raw index,
                    // including NONE or out-of-range values. The activity maps those to NONE and
                    // shows its not-detected dialog.
                    if (stbTypeIndex >= 0 && stbTypeIndex < StbType.values().length
                            && StbType.values()[stbTypeIndex] != StbType.NONE) {
                        ModuleFactory.createModule(this, StbType.values()[stbTypeIndex]);
                    }

                    // Broadcast message to the wear activity
                    Intent messageIntent = new Intent("com.welvelia.android.mobiletv.FROM_WEAR_LISTENER");
                    messageIntent.putExtra("stb_type", stbTypeIndex);
                    sendBroadcast(messageIntent);
                }
            	
            	else if ("/volume_stb_to_wear".equals(dataEvent.getDataItem().getUri().getPath())) {
	                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());

	                // The volume is passed on unchanged; the activity stores it and hands it to
	                // the remote control view.
	                int volume = dataMapItem.getDataMap().getInt("volume_stb_to_wear");
	                

                    Intent messageIntent = new Intent("com.welvelia.android.mobiletv.FROM_WEAR_LISTENER");
                    messageIntent.putExtra("volume_stb_to_wear", volume);
                    sendBroadcast(messageIntent);
                }
            	
            	else if ("/stb_power_state".equals(dataEvent.getDataItem().getUri().getPath())) {
	                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
	                boolean powerState = dataMapItem.getDataMap().getBoolean("stb_power_state");

	                Intent messageIntent = new Intent("com.welvelia.android.mobiletv.FROM_WEAR_LISTENER");
                    messageIntent.putExtra("stb_power_state", powerState);
                    sendBroadcast(messageIntent);
                }
            	
            	else if ("/mobile_app_started".equals(dataEvent.getDataItem().getUri().getPath())) {
            		Intent messageIntent = new Intent("com.welvelia.android.mobiletv.FROM_WEAR_LISTENER");
                    // The extra carries no data; only its key marks the event.
                    messageIntent.putExtra("mobile_app_started", "");
                    sendBroadcast(messageIntent);
            	}
            }
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        // A lost peer becomes the wear_cnx_lost extra, which the activity turns into its peer-lost
        // dialog that exits the remote.
        super.onPeerDisconnected(peer);
        Intent messageIntent = new Intent("com.welvelia.android.mobiletv.FROM_WEAR_LISTENER");
        messageIntent.putExtra("wear_cnx_lost", true);
        sendBroadcast(messageIntent);
    }
}
