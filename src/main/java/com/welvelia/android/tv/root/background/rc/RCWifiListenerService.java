/*
 * Sticky background service that follows connectivity changes and keeps the remote control in step
 * with wifi. Each connectivity broadcast re-reads the wifi NetworkInfo. When wifi is connected, it
 * adds a RemoteControl listener that forwards each decoder type other than NONE to the
 * application's trigger for this service. When wifi is not connected, it disconnects the remote
 * control and reports NONE through the same trigger. onCreate fills every field the receiver reads
 * before it registers the receiver, and onDestroy unregisters it.
 */
package com.welvelia.android.tv.root.background.rc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.service.RemoteControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RCWifiListenerService extends Service {

    private static final Logger LOG = LoggerFactory.getLogger(RCWifiListenerService.class);
    /**
     * Holds the service itself. It is the key passed to app.triggerMethodOf to find the target
     * that receives decoder changes.
     */
    private Context context;
    private SFRTvApplication app;
    private RemoteControl connectionManager;
    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;

    private static void handleWifiIntent(Intent intent) {
        String wifiIntentAction = intent.getAction();
        // Connectivity broadcasts skip this block entirely. Only the wifi-specific actions are
        // examined here.
        if (!wifiIntentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Wifi specific actions: extras are read but not acted upon
            if (wifiIntentAction.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            } else if (wifiIntentAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            } else if (wifiIntentAction.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
            }
        }
    }

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleWifiIntent(intent);
            // Wifi state is queried afresh from ConnectivityManager instead of read from the
            // intent extras, and the shared networkInfo field is overwritten.
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if(networkInfo.isConnected())
            {
                // Each broadcast that finds wifi connected registers another listener on the same
                // RemoteControl.
                connectionManager.addListener(new RemoteControl.RemoteControlListener() {
                    @Override
                    public void onDecoderChanged(DecoderType decoderType) {
                        //Déclencher la page adaptée au type de décodeur
                        switch (decoderType){
                            case NONE:
                                break;
                            default:
                                // The trigger is looked up again for each check and for the call.
                                // The change is forwarded only when a trigger exists and reports
                                // isReady.
                                if(app.triggerMethodOf(RCWifiListenerService.this.context)!=null && app.triggerMethodOf(RCWifiListenerService.this.context).isReady())
                                    app.triggerMethodOf(RCWifiListenerService.this.context).onChannelChanged(decoderType);
                                break;
                        }
                    }
                });
            }
            else {
                try {
                    // Disconnect failures are swallowed so that the NONE notification below is
                    // still sent.
                    connectionManager.disconnect();
                } catch (RemoteControl.RemoteControlException e) {
                    // Ignored
                }
                if(app.triggerMethodOf(RCWifiListenerService.this.context)!=null && app.triggerMethodOf(RCWifiListenerService.this.context).isReady())
                    app.triggerMethodOf(RCWifiListenerService.this.context).onChannelChanged(DecoderType.NONE);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        app = (SFRTvApplication) context.getApplicationContext();
        // All three fields must be set before registerReceiver below, because the receiver uses
        // them on its first broadcast.
        connectionManager = app.getServiceProvider().getRemoteControl();

        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        IntentFilter wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only CONNECTIVITY_ACTION is in the filter, so wifi state changes reach the receiver
        // through general connectivity broadcasts.
        registerReceiver(wifiReceiver, wifiIntentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restart the service if it gets killed
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (wifiReceiver != null) {
            // Unregisters the receiver from onCreate so that no broadcast reaches the service's
            // fields after it is destroyed.
            unregisterReceiver(wifiReceiver);
        }

        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported. Clients that call bindService receive no binder, and the
        // service is driven only through start commands.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
