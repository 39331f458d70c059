/*
 * Implements DrmManager on top of the static PlayReadyLibrary, keeping its state in a playready
 * folder under a directory the caller gives. initSync and releaseSync bracket use of the library
 * and are called by DrmManagerFactory; reset performs both with a forced reset. The rights methods
 * first classify content through checkContentProtection and getDrmScheme. Only PLAYREADY content
 * then opens a library session, and createRights turns that session's end date into RightsInfo.
 */
package com.welvelia.android.exo.drm;

import com.welvelia.android.config.Config;
import com.welvelia.android.drm.PlayReadyLibrary;
import com.welvelia.android.player.DataSourceProvider;
import com.welvelia.android.media.content.Content;
import com.welvelia.android.f.util.DebugFlags;
import com.welvelia.android.util.AppLogger;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/**
 * Internal DRM manager build over {@link PlayReadyLibrary}
 */
public class PlayReadyDrmManager implements DrmManager {

    /**
     * Compared against the content's DRM init data UUID in getDrmScheme.
     */
    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    public static final UUID PLAYREADY_UUID = new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);

    private DataSourceProvider settings;
    private File drmDirectory;

    public PlayReadyDrmManager(DataSourceProvider dataSourceProvider, File file) {
        settings = dataSourceProvider;
        // Library state lives in a playready subdirectory of the given base directory.
        drmDirectory = new File(file, "playready");
    }

    /**
     * DrmManagerFactory calls this first with reset false and calls it again with true if it
     * throws. The secure clock is reset only when Config.secureClockEnabled is set, and a failure
     * in either step becomes a DrmException.
     */
    public void initSync(boolean reset) throws DrmException {
        // init DRM
        try {
            if (DebugFlags.isDebugEnabled()) {
                AppLogger.debug("BaseDrmManager", "initSync: initializing PlayReady library");
            }
            PlayReadyLibrary.initPlayReadyLibrarySync(drmDirectory, reset);
            // reset secure clock
            if (Config.secureClockEnabled) {
                if (DebugFlags.isDebugEnabled()) {
                    AppLogger.debug("BaseDrmManager", "initSync: initializing PlayReady secure clock");
                }
                PlayReadyLibrary.resetSecureClockSync();
            }
        } catch (PlayReadyLibrary.PlayReadyException e) {
            throw new DrmException("Cannot initialize PlayReady library", e);
        }
    }

    public void releaseSync() throws DrmException {
        try {
            PlayReadyLibrary.releasePlayReadyLibrarySync(drmDirectory);
        } catch (PlayReadyLibrary.PlayReadyException e) {
            throw new DrmException("Cannot release PlayReady library", e);
        }
    }

    /**
     * Releases, then initializes with reset set; if the release throws, the initialization is
     * skipped.
     */
    @Override
    public void reset() throws DrmException {
        try {
            PlayReadyLibrary.releasePlayReadyLibrarySync(drmDirectory);
            PlayReadyLibrary.initPlayReadyLibrarySync(drmDirectory, true);
        } catch (PlayReadyLibrary.PlayReadyException e) {
            throw new DrmException("Cannot reset PlayReady library", e);
        }
    }

    /**
     * Non-playable content maps to CLEARTEXT. Playable content is classed by its init data UUID,
     * and missing init data or an unmatched UUID gives UNKNOWN.
     */
    public DrmScheme getDrmScheme(Content item) {
        DrmScheme res;
        if (!item.isPlayable()) {
            res = DrmScheme.CLEARTEXT;
        } else if (item.getDrmInitData() != null) {
            final UUID drmUuid = item.getDrmInitData().getUuid();
            if (PLAYREADY_UUID.equals(drmUuid)) {
                res = DrmScheme.PLAYREADY;
            } else if (WIDEVINE_UUID.equals(drmUuid)) {
                res = DrmScheme.WIDEVINE;
            } else {
                res = DrmScheme.UNKNOWN;
            }
        } else {
            res = DrmScheme.UNKNOWN;
        }
        return res;
    }

    /**
     * Returns null for WIDEVINE content, which passes the protection check but opens no session,
     * and also when the library finds no license. Other library errors become a DrmException.
     */
    @Override
    public DrmManager.RightsInfo queryRights(Content mediaContent) throws DrmException {
        DrmManager.RightsInfo res = null;
        // check protection
        final DrmScheme scheme = checkContentProtection(mediaContent);
        if (scheme == DrmScheme.PLAYREADY) {
            try {
                final Date endDate = PlayReadyLibrary.openSessionSync(mediaContent.getHttpClient(), mediaContent.getDrmInitData().getData(), null, true);
                res = createRights(endDate);
            } catch (PlayReadyLibrary.PlayReadyException e) {
                // A missing license is not treated as an error here; the method returns null
                // rights instead.
                if (e.getType() != PlayReadyLibrary.PlayReadyErrorType.CANNOT_FIND_LICENSE) {
                    throw new DrmException("Could not check rights", e);
                }
            }
        }
        return res;
    }

    @Override
    public DrmManager.RightsInfo acquireRights(Content item, SessionRequest request) throws DrmException {
        DrmManager.RightsInfo res = null;
        // check protection
        final DrmScheme scheme = checkContentProtection(item);
        if (scheme == DrmScheme.PLAYREADY) {
            try {
                Content.DrmInitData initData = item.getDrmInitData();
                if (DebugFlags.isDebugEnabled()) {
                    AppLogger.debug("BaseDrmManager", "acquireDrmRightsSync() - With " + initData);
                }
                // Same session call as queryRights, but with the request's custom data and the
                // last flag false. Every library error, including a missing license, is thrown.
                final Date endDate = PlayReadyLibrary.openSessionSync(item.getHttpClient(), initData.getData(), request.getCustomData(), false);
                res = createRights(endDate);
            } catch (PlayReadyLibrary.PlayReadyException e) {
                throw new DrmException("Could not acquire rights", e);
            }
        }
        return res;
    }

    /**
     * The start date is always now. An end date at or before now is replaced by now plus
     * 604,800,000 ms (7 × 24 × 3600 × 1000). For example, an end two hours in the past becomes now
     * plus seven days.
     */
    private DrmManager.RightsInfo createRights(Date endDate) {
        final Date now = new Date();
        final Date startDate;
        if (endDate.getTime() <= now.getTime()) {
            startDate = now;
            endDate = new Date(now.getTime() + 604800000L); // one week
        } else {
            startDate = now;
        }
        if (DebugFlags.isDebugEnabled()) {
            AppLogger.debug("BaseDrmManager", "createRights: end date: " + endDate);
        }
        return new DrmManager.RightsInfo(startDate, endDate);
    }

    /**
     * Does nothing when the secure clock is disabled in Config; library errors become a
     * DrmException.
     */
    @Override
    public void resetSecureClock() throws DrmException {
        if (DebugFlags.isDebugEnabled()) {
            AppLogger.debug("BaseDrmManager", "resetDrmSecureClockSync()");
        }
        // reset secure clock
        try {
            if (Config.secureClockEnabled) {
                PlayReadyLibrary.resetSecureClockSync();
            }
        } catch (PlayReadyLibrary.PlayReadyException e) {
            throw new DrmException("Could not reset secure clock", e);
        }
    }

    /*
     * Internal methods
     */

    private DrmScheme checkContentProtection(Content mediaContent) throws DrmException {
        // check protection
        if (!mediaContent.isPlayable()) {
            // Used by both rights methods, so non-playable content is rejected here, and
            // getDrmScheme's CLEARTEXT result never reaches them.
            if (DebugFlags.isDebugEnabled()) {
                AppLogger.error("BaseDrmManager", "checkContentProtection(...) - Content is not protected");
            }
            throw new DrmException("Content is not protected");
        }
        // check scheme
        final DrmScheme scheme = getDrmScheme(mediaContent);
        // Only PLAYREADY and WIDEVINE pass; UNKNOWN is rejected, with the scheme name in the
        // message.
        if (scheme != DrmScheme.PLAYREADY && scheme != DrmScheme.WIDEVINE) {
            if (DebugFlags.isDebugEnabled()) {
                AppLogger.error("BaseDrmManager", "checkContentProtection(...) - Unsupported DRM scheme: " + scheme);
            }
            throw new DrmException("Unsupported DRM scheme: " + scheme);
        }
        return scheme;
    }
}
