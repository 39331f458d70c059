/*
 * Base for a serializable cache entry that pairs one user data element with the network source it
 * came from. It also stores the creation time in epoch milliseconds and the app version code at
 * creation, and subclasses judge staleness and expiry from those two values.
 */
package com.welvelia.android.tv.model.userdata;

import com.welvelia.android.tv.service.AppContext;

import java.io.Serializable;

/**
 * Local cache entry.
 */
public abstract class CachedEntry<UserDataElement extends UserData> implements Serializable {
    private final long timestamp;
    private final int revision;
    public final NetworkType source;

    public final UserDataElement userData;

    public CachedEntry(AppContext context, NetworkType source, UserDataElement userData) {
        this.source = source;
        this.userData = userData;
        // Both stamps are fixed at construction, so an entry only ages; a new entry must be built
        // to refresh them.
        timestamp = System.currentTimeMillis();
        revision = context.getVersionCode();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getRevision() {
        return revision;
    }

    public NetworkType getSource() {
        return source;
    }

    public UserDataElement getUserData() {
        return userData;
    }

    @Override
    public String toString() {
        return "";
    }

    public abstract boolean isStale(AppContext context);

    public abstract boolean isExpired(AppContext context);
}
