/*
 * Keeps one process-wide PlayReadyDrmManager behind synchronized static methods. create builds and
 * initializes it on first use, and release shuts the library down and forgets the instance, so the
 * next create starts fresh.
 */
package com.welvelia.android.exo.drm;

import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.player.DataSourceProvider;
import com.welvelia.android.util.AppLogger;

import java.io.File;

public class DrmManagerFactory {

    private static PlayReadyDrmManager instance = null;

    public synchronized static DrmManager create(DataSourceProvider provider, File baseDir) throws DrmManager.DrmException {
        if (instance == null) {
            try {
                instance = new PlayReadyDrmManager(provider, baseDir);
                try {
                    // The first attempt runs without a reset. Only if it throws is the library
                    // initialized again with reset set, and a second failure falls through to the
                    // outer catch.
                    instance.initSync(false);
                } catch (DrmManager.DrmException e) {
                    if (LogFilter.isVerbose()) {
                        AppLogger.warn("ExoDrmManagerFactory", "createDrmManagerSync: cannot initialize DRM manager, try to reset", e);
                    }
                    instance.initSync(true);
                }
            } catch (DrmManager.DrmException e) {
                // Drops the half-built manager so the next create starts over instead of returning
                // an uninitialized instance.
                instance = null;
                throw e;
            }
        }
        return instance;
    }

    public synchronized static void release() {
        if (LogFilter.isVerbose()) {
            AppLogger.verbose("ExoDrmManagerFactory", "reinit()");
        }
        if (instance != null) {
            try {
                // Release errors are only logged, and the reference is cleared in every case, so a
                // later create always builds a new manager.
                instance.releaseSync();
            } catch (DrmManager.DrmException e) {
                if (LogFilter.isVerbose()) {
                    AppLogger.verbose("ExoDrmManagerFactory", "reinit() - Error", e);
                }
            }
        }
        instance = null;
    }
}
