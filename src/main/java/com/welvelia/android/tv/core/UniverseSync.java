/*
 * Caches editorial universe groups locally and refetches them from the web service when the cached
 * record is missing, stale or tied to another offer. getPrograms checks the UNIVERSE record in
 * LastUpdateDao against the default channel page's offer id and the record's end time, and calls
 * syncUniverse for a full fetch when needed. It then reads the "univers_news" group from
 * UniverseStore. syncUniverse fetches through UniverseFetcher, saves a new record valid for
 * ttlMillis and replaces every stored group through storeNews. refreshPrograms clears both stores,
 * so the next getPrograms call refetches.
 */
package com.welvelia.android.tv.core;

import android.app.Application;

import com.welvelia.android.tv.universe.storage.UniverseStore;
import com.welvelia.android.tv.universe.sync.UniverseFetcher;
import com.welvelia.android.tv.universe.sync.UniverseXmlHandler;
import com.welvelia.android.tv.esg.update.dao.LastUpdateDao;
import com.welvelia.android.tv.esg.update.model.UpdateInfo;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.home.Edito;
import com.welvelia.android.tv.model.home.EditoGroup;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ProgramListService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class UniverseSync implements ProgramListService {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(UniverseSync.class);

    /** time interval used for data refresh */
    public static long ttlMillis = 60 * 60 * 1000L;

    // Resource & System
    private final Application application;
    private final AppContext services;

    // Access Manager: INTERNAL
    private final ManagerHub hub;

    // Cache DAO
    private LastUpdateDao universeStore;
    private final UniverseStore newsStore;

    /**
     * INTERNAL Instance constructor.
     */
    public UniverseSync(final ManagerHub hub, final AppContext services) {
        this.hub = hub;
        this.services = services;

        this.application = services.getApplication();
        // Both stores share the hub's database helper, so the hub must have created it before this
        // constructor runs.
        this.newsStore = new UniverseStore(hub.getAccessManager());
        this.universeStore = new LastUpdateDao(hub.getAccessManager());
    }

    /**
     * @see com.welvelia.android.tv.service.ProgramListService#refreshPrograms()
     */
    @Override
    public void refreshPrograms() throws ServiceException {
        // Reset cache
        isUniverseUpToDate();
    }

    /**
     * @see com.welvelia.android.tv.service.ProgramListService#getPrograms(int)
     */
    @Override
    public List<Edito> getPrograms(final int maxSize) throws ServiceException {
        /* 1. Check cached value */
        // startTime - endTime validity check
        String curUnivEtag = hub.getCacheManager().getDefaultChannelPage().getOfferId();
        // Example: a stored etag "A" while the offer id is now "B" (compared ignoring case) forces
        // a full sync, as do a missing record, a null etag or an end time before now; a sync
        // failure propagates, so no cached list is returned then.
        UpdateInfo unvCache = universeStore.find(UpdateInfo.UpdateType.UNIVERSE);
        if (unvCache == null) {
            syncUniverse(true);
        }
        else if (unvCache.getEtag() == null || !unvCache.getEtag().equalsIgnoreCase(curUnivEtag) ) {
            syncUniverse(true);
        }
        else if (unvCache != null && unvCache.getEndTime() < DateUtils.now()) {
            syncUniverse(true);
        }

        // With no stored group an empty list is returned; a group whose list is null yields null.
        EditoGroup unvCached = newsStore.findUniverse("univers_news");
        List<Edito> editos = unvCached == null ? new ArrayList<Edito>() : unvCached.getEditos();
        // A maxSize of zero or less means no limit; with 12 editos and maxSize 5 the first 5 are
        // copied into a new list rather than returned as a subList view of the stored list.
        if (editos != null && maxSize > 0 && editos.size() > maxSize) {
            editos = new ArrayList<Edito>(editos.subList(0, maxSize));
        }
        return editos;
    }

    /** Remplace les univers en cache */
    public void storeNews(List<EditoGroup> unvcs) {
        // A null or empty fetch result leaves the stored groups untouched instead of wiping them.
        if (unvcs != null && !unvcs.isEmpty()) {
            newsStore.open();
            newsStore.deleteAllUniverses();
            for (EditoGroup b : unvcs) {
                newsStore.saveUniverse(b);
            }
            newsStore.close();
        }
    }

    /**
     * Synchronise the universe
     *
     * @throws ServiceException
     */
    public List<EditoGroup> syncUniverse(final boolean wsUpdate) throws ServiceException {
        // Check the network availability before sending a request
        if (!NetworkUtils.isDataAllowed(application, false, true, true, true, true, true)) {
            // Thrown before the stored record is read, so nothing is fetched or written when data
            // use is not allowed.
            throw new ServiceException(ServiceException.noNetwork, "syncDoSetupUpdate() aborted: not enough bandwidth!");
        }

        UpdateInfo currentCache = new UpdateInfo(UpdateInfo.UpdateType.UNIVERSE);
        UpdateInfo unvUpdate = universeStore.find(UpdateInfo.UpdateType.UNIVERSE);

        // A missing record gives version 0; with wsUpdate true the stored version is ignored and 0
        // is sent for a full update, which is what all three calls in getPrograms request.
        int lastUpdateTs = (unvUpdate == null) ? 0 : unvUpdate.getVersion();
        lastUpdateTs = wsUpdate ? 0 : lastUpdateTs; // Ask for *full* update

        try {
            // Fetch universes
            UniverseXmlHandler univsSlice = UniverseFetcher.fetchUniverses(hub.getListener(), services, hub.getCacheManager(), lastUpdateTs);

            // Update time-info records
            currentCache.setStartTime(DateUtils.now());
            // ttlMillis defaults to 60 * 60 * 1000 = 3,600,000 ms, so the new record stays fresh
            // for one hour before getPrograms syncs again.
            currentCache.setEndTime(DateUtils.now() + ttlMillis);
            currentCache.setEtag(hub.getCacheManager().getDefaultChannelPage().getOfferId());
            // The fetch's status code becomes the version that a later call with wsUpdate false
            // sends as lastUpdateTs.
            currentCache.setVersion(univsSlice.getStatusCode());
            universeStore.save(currentCache);

            // Store the result
            List<EditoGroup> unvcs = univsSlice.getUniverses();

            storeNews(unvcs);
            return unvcs;

        } catch (ServiceException e) {
            throw e;
        }
    }

    /**
     * Clears the cached universes and their update record.
     * @return TRUE if both deletions succeeded.
     */
    protected boolean isUniverseUpToDate() throws ServiceException {
        // Deletes all stored groups and the UNIVERSE record; the result is true only if both
        // succeed, and because &= does not short-circuit the record is deleted even when the group
        // deletion fails.
        boolean success = false;
        newsStore.open();
        success = newsStore.deleteAllUniverses();
        success &= universeStore.delete(UpdateInfo.UpdateType.UNIVERSE);
        newsStore.close();
        return success;
    }

}
