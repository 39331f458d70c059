/*
 * Android bound service that creates a DownloadManager for offline downloads and hands it to
 * clients through DownloadBinder. The manager is created in onCreate and dropped in onDestroy, so
 * a binder kept past destruction returns null.
 */
package com.welvelia.android.tv.nmp.otg.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dorsafen.nmp.sdk.download.DownloadManager;

public class DownloadService extends Service {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadService.class);
    private static final Object LOCK = new Object();

    private final IBinder binder = new DownloadBinder();
    private DownloadManager downloadManager = null;
    private NotificationManager notificationManager = null;

    private boolean bound = false;

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = new DownloadManager(this);

        /*
         * Initialize Nmp Otg downloadManager notification
         */
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        downloadManager = null;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        bound = false;
        // Returning true asks Android to call onRebind rather than onBind when clients bind again,
        // which is why bound is set in both places.
        return true;
    }

    @Override
    public void onRebind(final Intent intent) {
        super.onRebind(intent);
        bound = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public class DownloadBinder extends Binder {
        /**
         * Reads the service's current field on each call, so the result reflects creation and
         * destruction rather than a value captured at bind time.
         */
        public DownloadManager getDownloadManager() {
            return downloadManager;
        }
    }

}
