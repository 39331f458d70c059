/*
 * Links one channel to one bundle: the bundle id, the link's own id, its order and thematic are
 * fixed at construction, while channelId alone stays writable through setChannelId.
 */
package com.welvelia.android.tv.data.guide.model;

/**
 * The link of a channel to a bundle, with the channel's order and thematic in that bundle.
 */
public class ImageRef {

    /**
     * Not final, unlike the other fields, so setChannelId can replace it after construction.
     */
    private String channelId;
    private final String bundleId;
    private final Integer channelBundleId;
    /**
     * Boxed, so null when the link carries no order.
     */
    private final Integer order;
    private final String thematic;

    public ImageRef(String channelId, String bundleId, Integer channelBundleId, Integer order, String thematic) {
        this.channelId = channelId;
        this.bundleId = bundleId;
        this.channelBundleId = channelBundleId;
        this.order = order;
        this.thematic = thematic;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getBundleId() {
        return bundleId;
    }

    public Integer getChannelBundleId() {
        return channelBundleId;
    }

    public Integer getOrder() {
        return order;
    }

    public String getThematic() {
        return thematic;
    }
}
