/*
 * Defines three concrete cache entries, for a user profile model, credential data and profile
 * data, each applying its own freshness rules to the timestamp and revision stored by the base
 * class. A stale entry is past a soft limit of one day, and an expired one is past a hard limit of
 * two or seven days.
 */
package com.welvelia.android.tv.model.userdata;

import com.welvelia.android.tv.model.user.UserProfile;
import com.welvelia.android.tv.service.AppContext;

/**
 * Local cache entry for user data.
 */
public abstract class CachedUserDataEntry<UserDataElement extends UserData> extends CachedEntry<UserDataElement> {

    public CachedUserDataEntry(AppContext context, NetworkType source, UserDataElement userData) {
        super(context, source, userData);
    }

    public static class ModelCacheEntry extends CachedUserDataEntry<UserProfile> {
        private static final long serialVersionUID = 1L;

        private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ModelCacheEntry.class);

        public ModelCacheEntry(AppContext context, NetworkType source, UserProfile userData) {
            super(context, source, userData);
        }

        @Override
        public boolean isStale(AppContext context) {
            // Stale when the stored time is ahead of the clock, when the app version code has
            // risen since the entry was written, or when more than 86,400,000 ms (one day) has
            // passed; e.g. revision 40 read by version 41 gives 41 - 40 = 1, so it is stale at
            // once.
            boolean futureValue = getTimestamp() > System.currentTimeMillis(),
                    olderVersion = context.getVersionCode() - getRevision() >= 1;
            long timeGap = System.currentTimeMillis() - getTimestamp();

            return futureValue || olderVersion || timeGap > 24*3600*1000;
        }

        @Override
        public boolean isExpired(AppContext context) {
            // Expiry looks only at age, here over 172,800,000 ms (two days). A timestamp ahead of
            // the clock gives a negative gap, so such an entry is stale but never expired.
            long timeGap = System.currentTimeMillis() - getTimestamp();

            return timeGap > 2 * 24*3600*1000;
        }
    }

    /**
     * Entry in the cache for CAS credentials
     */
    public static class CasCacheEntry extends CachedUserDataEntry<CasUserData> {
        private static final long serialVersionUID = 1L;

        private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CasCacheEntry.class);

        public CasCacheEntry(AppContext context, NetworkType source, CasUserData userData) {
            super(context, source, userData);
        }

        @Override
        public boolean isStale(AppContext context) {
            // Unlike the other two entries, a version upgrade does not make credentials stale;
            // only a future timestamp or an age over one day does.
            boolean futureValue = getTimestamp() > System.currentTimeMillis();
            long timeGap = System.currentTimeMillis() - getTimestamp();

            return futureValue || timeGap > 24*3600*1000;
        }

        @Override
        public boolean isExpired(AppContext context) {
            // 7*24*3600*1000 is 604,800,000 ms, which still fits in an int before it is widened to
            // long for the comparison.
            long timeGap = System.currentTimeMillis() - getTimestamp();

            return timeGap > 7*24*3600*1000;
        }
    }

    /**
     * Entry in the cache for user data
     */
    public static class ProfileCacheEntry extends CachedUserDataEntry<ProfileUserData> {
        private static final long serialVersionUID = 1L;

        private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ProfileCacheEntry.class);

        public ProfileCacheEntry(AppContext context, NetworkType source, ProfileUserData userData) {
            super(context, source, userData);
        }

        @Override
        public boolean isStale(AppContext context) {
            boolean futureValue = getTimestamp() > System.currentTimeMillis(),
                    olderVersion = context.getVersionCode() - getRevision() >= 1;
            long timeGap = System.currentTimeMillis() - getTimestamp();

            return futureValue || olderVersion || timeGap > 24 * 3600 * 1000;
        }

        @Override
        public boolean isExpired(AppContext context) {
            long timeGap = System.currentTimeMillis() - getTimestamp();

            return timeGap > 2 * 24 * 3600 * 1000;
        }
    }
}
