/*
 * Holds the process-wide download manager behind synchronized static methods, creating it and
 * opening its database on first request.
 */
package com.welvelia.android.exo.download;

import android.content.Context;

import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.player.DataSourceProvider;
import com.welvelia.android.download.index.DownloadManagerImpl;
import com.welvelia.android.util.AppLogger;

import java.io.File;

/**
 * Use to create download manager
 */
public class ExoDownloadManagerFactory {

    /**
     * Shared manager; null until getOrCreate succeeds, and null again after reset.
     */
    private static DownloadManagerImpl instance = null;

    /**
     * Build download manager or return existing instance
     */
    public synchronized static DownloadManager2 getOrCreate(Context context, File dbLocation, DataSourceProvider dataProvider) throws DownloadManager2.DownloadException {
        // Once a manager exists, later calls return it and ignore their context, database location
        // and provider arguments.
        if (instance == null) {
            try {
                instance = new DownloadManagerImpl(context, dataProvider);
                instance.open(dbLocation);
            } catch (DownloadManager2.DownloadException e) {
                // Cleared before rethrowing so that a failed open leaves no manager behind and the
                // next call tries again.
                instance = null;
                throw e;
            }
        }
        return instance;
    }

    public synchronized static DownloadManager2 getInstance() {
        return instance;
    }

    public synchronized static void reset() {
        if (LogFilter.isVerbose()) {
            AppLogger.verbose("ExoDownloadManagerFactory", "reinit()");
        }
        // Only drops the reference: the old manager receives no call here, and the next
        // getOrCreate builds and opens a new one.
        instance = null;
    }
}
