package com.welvelia.android.util.storage;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.welvelia.android.util.device.Prefs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>StorageMonitor</h1>
 *
 * Monitors the state of the external storage and notifies a listener of its changes
 */
public class StorageMonitor {

    private static final Logger LOG = LoggerFactory.getLogger(StorageMonitor.class);

    /**
     * The Application reference
     */
    private final Application application;

    /**
     * The Storage listener
     */
    private final StorageListener listener;

    /**
     * Parameter that define that the media receiver is registered
     */
    private Boolean receiverRegistered = false;

    /**
     * Media state Broadcast receiver reference
     */
    private BroadcastReceiver mediaReceiver;

    /**
     *  A boolean indicating if external storage is available or not
     */
    private boolean externalAvailable = false;

    /**
     *  A boolean indicating if external storage is writable or not
     */
    private boolean externalWriteable = false;

    /**
     * Flag to tell that internal storage is forced
     */
    private boolean forceInternal = false;

    /**
     * A new Instance of StorageMonitor
     *
     * @param application Application
     * @param listener A StorageListener listener
     */
    public StorageMonitor(final Application application, final StorageListener listener) {
        this.application = application;
        this.listener = listener;
        // Read our current state from prefs
        this.externalAvailable = Prefs.getBoolean(application, "ExternalStorageAvailable", false);
        this.externalWriteable = Prefs.getBoolean(application, "ExternalStorageWriteable", false);
        this.forceInternal = Prefs.getBoolean(application, "ForceInternalStorage", true);
    }

    @Override
    public void finalize() throws Throwable {
        // Make sure we don't leak our broadcast receiver
        this.stopMonitoring();
        super.finalize();
    }

    /**
     * Start monitoring storage status
     */
    public void startMonitoring() {
        if (!forceInternal) {

            synchronized (receiverRegistered) {

                if (!receiverRegistered) {

                    // Set up a receiver to detect when our status changes
                    this.mediaReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(final Context context, final Intent intent) {
                            StorageMonitor.this.onMediaStateChanged();
                        }
                    };

                    final IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
                    filter.addDataScheme("file");
                    this.application.registerReceiver(this.mediaReceiver, filter);

                    this.onMediaStateChanged();

                    receiverRegistered = true;

                }
            }
        }
    }

    /**
     * Stop monitoring storage status
     */
    public void stopMonitoring() {
        if (!forceInternal) {
            synchronized (receiverRegistered) {

                if (receiverRegistered) {

                    // Make sure we've unregistered our receiver
                    this.application.unregisterReceiver(this.mediaReceiver);

                    // Store the last settings to preferences
                    Prefs.putBoolean(application, "ExternalStorageAvailable", externalAvailable);
                    Prefs.putBoolean(application, "ExternalStorageWriteable", externalWriteable);

                    this.receiverRegistered = false;

                }
            }
        }
    }

    /**
     * Set if the storage must be internal in any case.
     *
     * @param aForceInternal Value that indicates that we have to force internal storage.
     */
    public void setForceInternalStorage(final boolean aForceInternal) {
        if (aForceInternal) {
            stopMonitoring();
        }
        forceInternal = aForceInternal;
        Prefs.putBoolean(application, "ForceInternalStorage", forceInternal);
    }

    /**
     * Is internal storage forced.
     *
     * @return Boolean indicating if internal storage is forced or not.
     */
    public boolean isForceInternalStorage() {
        return forceInternal;
    }

    /**
     * Method called when the state of the media changed
     */
    void onMediaStateChanged() {
        boolean oldAvailable = this.externalAvailable;
        boolean oldWriteable = this.externalWriteable;

        // Read the current external storage state
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            this.externalAvailable = true;
            this.externalWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
            this.externalAvailable = true;
            this.externalWriteable = false;
        } else {
            this.externalAvailable = false;
            this.externalWriteable = false;
        }

        // Notify if the state changed
        if ( (oldWriteable) && (!externalWriteable) ) {
            // Notify
            listener.onExternalStorageUnavailable();
        }
        if ( (!oldWriteable) && (externalWriteable) ) {
            // Notify
            listener.onExternalStorageAvailable();
        }
    }
}
