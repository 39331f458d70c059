/*
 * Runs a sticky background service that listens for connectivity broadcasts and reacts to the
 * Wi-Fi state. onCreate caches the service context and application, then registers the receiver;
 * onDestroy unregisters it. When Wi-Fi is connected, the receiver runs DecoderDetector.detect and
 * sends any detected decoder type other than NONE to the wearable. When Wi-Fi is not connected, it
 * disconnects the application's remote-control client and reports NONE to the wearable. Wearable
 * calls are made only while WearableBridge.enabled is true.
 */
package com.welvelia.android.mobiletv.background.rc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.mobiletv.data.model.DecoderType;
import com.welvelia.android.mobiletv.rc.DecoderDetector;
import com.welvelia.android.mobiletv.rc.wearable.WearableBridge;
import com.welvelia.android.mobiletv.util.ResultListener;
import com.welvelia.android.tv.remote.exception.RemoteControlException;

public class RCWifiListenerService extends Service {

    protected static final String LOG_TAG = "";
    private Context serviceContext;
    private SFRTVApplication app;

    /**
     * Uses serviceContext and app. It is registered in onCreate only after both are set, so they
     * are ready before any broadcast arrives.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // A connectivity broadcast can concern any network, so the Wi-Fi state is queried
            // fresh from ConnectivityManager on each broadcast.
            if (wifi.isConnected()) { //wifi connected


                DecoderDetector.detect(app, new ResultListener() {

                    @Override
                    public void onResult(final Object type) {

                        final DecoderType decoderType = (DecoderType) type;
                        // NONE means no decoder was found and is not sent; NONE reaches the
                        // wearable only from the disconnected branch below.
                        switch ((DecoderType) type) {
                            case NONE :
                                break;
                            default :
                                // forward the detected decoder to the wearable
                                if (WearableBridge.enabled) {
                                    WearableBridge.getInstance(serviceContext).sendDecoderType(decoderType);
                                }
                                break;
                        }
                    }

                });

            } else {

                // A failed disconnect is swallowed, so the wearable is still told NONE afterwards.
                try {
                    app.getRemoteControlClient().disconnect();

                } catch (RemoteControlException e) {
                    // ignored
                }
                if (WearableBridge.enabled) {
                    WearableBridge.getInstance(serviceContext).sendDecoderType(DecoderType.NONE);
                }

            }
        }


    };

    @Override
    public IBinder onBind(final Intent intent) {

        // The service is meant to be started, not bound, so binding yields no interface.
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Kept for the receiver, which passes it to WearableBridge.getInstance.
        serviceContext = this;
        app = (SFRTVApplication) serviceContext.getApplicationContext();
        // Stays registered for the whole life of the service and is paired with the
        // unregisterReceiver call in onDestroy.
        registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // START_STICKY asks the system to recreate the service if it is killed, and onCreate then
        // registers the receiver again.
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

    }

    @Override
    public boolean onUnbind(final Intent intent) {

        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {

        if (connectivityReceiver != null) {
            this.unregisterReceiver(connectivityReceiver);
        }
        super.onDestroy();
    }

}
