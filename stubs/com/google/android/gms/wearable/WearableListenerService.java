// Stand-in for Google Play services' WearableListenerService (not served here): the service the wearable network
// tells of data changes, messages and peers. Started with a DATA_CHANGED intent naming a data item the paired
// stand-in watch put (PairedWatch.put), it hands that item to onDataChanged as a changed item.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;

public abstract class WearableListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PairedWatch watch = PairedWatch.paired();
        final PutDataRequest item = watch == null || intent == null || !PairedWatch.ACTION_DATA_CHANGED.equals(intent.getAction())
                ? null : watch.item(intent.getData());
        if (item != null) {
            onDataChanged(new DataEventBuffer(Collections.<DataEvent>singletonList(new DataEvent() {
                @Override
                public int getType() {
                    return TYPE_CHANGED;
                }

                @Override
                public DataItem getDataItem() {
                    return item;
                }
            })));
        }
        return START_NOT_STICKY;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
