// Stand-in for Google Play services' WearableListenerService (not served here): the service the wearable network
// tells of data changes, messages and peers. No watch is paired on this host, so nothing is told to it.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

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
