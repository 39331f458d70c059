/*
 * Holds one channel of the guide catalogue: fifteen values fixed at construction, of which
 * remoteControlId, epgId and numNc are boxed Integers that may be null, plus one mutable list of
 * bundle links set afterwards. The list is stored as given, so changes the caller makes to it
 * later show through getChannelBundles.
 */
package com.welvelia.android.tv.data.guide.model;

import com.welvelia.android.tv.e.options.ContentRights;

import java.util.List;

/**
 * A channel of the guide catalogue, with its rights and the bundles it belongs to.
 */
public class ChannelSchedule {

    private final String id;
    private final String title;
    private final String description;
    private final int order;
    private final String logoUri;
    private final String logoBwUri;
    private final String techId;
    private final Integer remoteControlId;
    private final String catchupId;
    private final Integer epgId;
    private final Integer numNc;
    private final ContentRights rights;
    private final long lastEpgUpdate;
    /** Validity period, in milliseconds */
    private final long validityStart;
    private final long validityEnd;

    /**
     * Null until setChannelBundles is called; each ImageRef links this channel to one bundle
     * through its bundleId, with the channel's order and thematic there.
     */
    private List<ImageRef> channelBundles;

    /**
     * Stores every argument as is; the rights object and the strings are kept by reference, and no
     * bound or id is checked.
     */
    public ChannelSchedule(String id, String title, String description, int order, String logoUri,
                           String logoBwUri, String techId, Integer remoteControlId, String catchupId,
                           Integer epgId, Integer numNc, ContentRights rights, long lastEpgUpdate,
                           long validityStart, long validityEnd) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.order = order;
        this.logoUri = logoUri;
        this.logoBwUri = logoBwUri;
        this.techId = techId;
        this.remoteControlId = remoteControlId;
        this.catchupId = catchupId;
        this.epgId = epgId;
        this.numNc = numNc;
        this.rights = rights;
        this.lastEpgUpdate = lastEpgUpdate;
        this.validityStart = validityStart;
        this.validityEnd = validityEnd;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getOrder() {
        return order;
    }

    public String getLogoUri() {
        return logoUri;
    }

    public String getLogoBwUri() {
        return logoBwUri;
    }

    public String getTechId() {
        return techId;
    }

    public Integer getRemoteControlId() {
        return remoteControlId;
    }

    public String getCatchupId() {
        return catchupId;
    }

    public Integer getEpgId() {
        return epgId;
    }

    public Integer getNumNc() {
        return numNc;
    }

    public ContentRights getRights() {
        return rights;
    }

    public long getLastEpgUpdate() {
        return lastEpgUpdate;
    }

    public long getValidityStart() {
        return validityStart;
    }

    public long getValidityEnd() {
        return validityEnd;
    }

    public List<ImageRef> getChannelBundles() {
        return channelBundles;
    }

    public void setChannelBundles(List<ImageRef> channelBundles) {
        this.channelBundles = channelBundles;
    }
}
