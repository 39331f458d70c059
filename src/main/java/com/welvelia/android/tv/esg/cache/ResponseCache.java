/*
 * Returns the user profile for a line kind and auth token, calling TvServiceClient.fetchUps only
 * when no fresh cached answer exists. Answers are kept in a map keyed by kind and token, and OTT
 * is folded into FIXE so both share one entry. Stale entries are overwritten on the next call for
 * that key and are never removed. The lookup and fetch run under the instance lock, so concurrent
 * callers wait for each other and for a slow fetch.
 */
package com.welvelia.android.tv.esg.cache;

import com.welvelia.android.tv.e.api.urls.TvServiceClient;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.user.UserProfile;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.OfferResolver;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;

public class ResponseCache implements OfferResolver {

    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(ResponseCache.class);

    private final AppContext platform;
    private final AppEventListenerRegistry loader;
    /**
     * Key format comes from buildCacheKey; values hold the profile and the time it was fetched.
     */
    private HashMap<String, CacheEntry> entries = new HashMap<>();

    public ResponseCache(AppContext platform, AppEventListenerRegistry loader) {
        this.platform = platform;
        this.loader = loader;
    }

    @Override
    public UserProfile resolveOffer(ServiceInfo2.Kind kind, AuthToken authToken) throws ServiceException {
        // The validity is in whatever unit DateUtils.now() returns.
        return getCachedResponse(kind, authToken, 5000L);
    }

    private synchronized UserProfile getCachedResponse(ServiceInfo2.Kind lineKind, AuthToken authToken, long validity) throws ServiceException {
        if (lineKind == ServiceInfo2.Kind.OTT) {
            lineKind = ServiceInfo2.Kind.FIXE;
        }
        final CacheEntry entry = entries.get(buildCacheKey(lineKind, authToken));
        long cacheTimestamp = DateUtils.now();
        // Boundary example: entry stored at 1000, request at 6000 gives 6000 - 1000 = 5000 <=
        // 5000, a hit; at 6001 it is a miss.
        if (entry != null && (cacheTimestamp - entry.timestamp <= validity)) {
            // cache hit
            return entry.response;
        } else {
            // cache miss, we invoke the service
            final UserProfile response = TvServiceClient.fetchUps(loader, platform, lineKind, authToken);
            // If fetchUps throws, the exception propagates, nothing is stored and any older entry
            // stays in place.
            final CacheEntry newEntry = new CacheEntry();
            newEntry.response = response;
            newEntry.timestamp = cacheTimestamp;
            entries.put(buildCacheKey(lineKind, authToken), newEntry);
            return response;
        }
    }

    private String buildCacheKey(ServiceInfo2.Kind lineKind, AuthToken authToken) {
        // Example: FIXE with token abc gives "FIXE_abc".
        return lineKind.name() + "_" + authToken.getToken();
    }

    private class CacheEntry {
        long timestamp;
        UserProfile response;
    }

}
