/*
 * Holds the catalog data of one VOD offer, assembled through the nested Builder and read back
 * through getters. The Builder writes into a single asset created along with it, and build()
 * returns that instance. Streams collect in a list that starts empty and grows through addStream.
 * Both hasStreams and toString read that list and check it for null first.
 */
package com.welvelia.android.tv.model.vod;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class defines common attributes shared by VOD Offers.
 */
public class VodAsset implements Serializable {
    /**
     * An explicit version id lets Java serialization accept previously written assets as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Asset id
     */
    protected String id;
    /**
     * Asset title
     */
    protected String title;
    /**
     * Asset summary
     */
    protected String summary;
    /**
     * Asset offer type
     *
     * @see VodTypes.OfferType
     */
    protected VodTypes.OfferType offerType;
    /**
     * Image URL to use for this Asset
     */
    protected String imageUrl;
    /**
     * Asset audio version
     */
    protected SFRCommonType.AudioVersion provider;
    /**
     * Asset quality
     */
    protected SFRCommonType.VIDEO_QUALITY quality;
    /**
     * Asset catalog price
     */
    protected String catalogPrice;
    /**
     * Asset current price
     */
    protected String currentPrice;
    /**
     * Asset duration
     */
    protected Integer duration;
    /**
     * Asset available status
     */
    protected boolean available;
    /**
     * Rentable status
     */
    protected boolean rentable;

    /**
     * List of all available streams for this Asset.
     */
    protected List<SFRStream> streams = new ArrayList<>();

    @Override
    public String toString() {
        // Prints only id, title, the two price strings and duration, with null shown as the text
        // null. The streams part appears only when the list has at least one entry. Each entry is
        // rendered by its own toString and joined with ", ", so two streams give "... duration=90
        // streams=s1, s2}".
        StringBuffer str = new StringBuffer();
        str.append(this.getClass().getSimpleName()).append("={");
        str.append("id=").append(id);
        str.append(" title=").append(title);
        str.append(" catalogPrice=").append(catalogPrice);
        str.append(" currentPrice=").append(currentPrice);
        str.append(" duration=").append(duration);
        if (streams != null && streams.size() > 0) {
            str.append(" streams=").append(TextUtils.join(", ", streams));
        }
        return str.append("}").toString();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public VodTypes.OfferType getOfferType() {
        return offerType;
    }

    public SFRCommonType.AudioVersion getProvider() {
        return provider;
    }

    public SFRCommonType.VIDEO_QUALITY getQuality() {
        return quality;
    }

    public List<SFRStream> getStreams() {
        // Returns the live list rather than a copy, so adding to it or clearing it changes the
        // asset and what hasStreams reports.
        return streams;
    }

    /**
     * Test is a Asset Offer has any Stream available
     *
     * @return true if a Asset Offer has any Stream available
     */
    public boolean hasStreams() {
        // The field starts as an empty ArrayList, so this returns false until addStream has run at
        // least once.
        return this.streams != null && !streams.isEmpty();
    }

    public boolean isRentable() {
        return rentable;
    }

    public boolean isAvailable() {
        return available;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Created once per Builder; every setter and addStream writes into this same object.
         */
        private VodAsset asset = new VodAsset();

        protected Builder() {
        }

        /**
         * Hands out the builder's own instance, so later setter calls on this builder still change
         * an asset that was already returned.
         */
        public VodAsset build() {
            return asset;
        }

        public Builder setId(String id) {
            asset.id = id;
            return this;
        }

        public String getId() {
            // Lets a caller read back the id set so far; it stays null until setId is called.
            return asset.id;
        }

        public Builder setSummary(String summary) {
            asset.summary = summary;
            return this;
        }

        public Builder setTitle(String title) {
            asset.title = title;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            asset.imageUrl = imageUrl;
            return this;
        }

        public Builder setOfferType(VodTypes.OfferType offerType) {
            asset.offerType = offerType;
            return this;
        }

        public Builder setProvider(SFRCommonType.AudioVersion provider) {
            asset.provider = provider;
            return this;
        }

        public Builder setQuality(SFRCommonType.VIDEO_QUALITY quality) {
            asset.quality = quality;
            return this;
        }

        public Builder setAvailable(boolean available) {
            asset.available = available;
            return this;
        }

        public Builder setRentable(boolean rentable) {
            asset.rentable = rentable;
            return this;
        }

        public Builder setCatalogPrice(String catalogPrice) {
            asset.catalogPrice = catalogPrice;
            return this;
        }

        public Builder setCurrentPrice(String currentPrice) {
            asset.currentPrice = currentPrice;
            return this;
        }

        /**
         * The duration is boxed so an unknown value can stay null, which toString then shows as
         * duration=null.
         */
        public Builder setDuration(Integer duration) {
            asset.duration = duration;
            return this;
        }

        public Builder addStream(SFRStream stream) {
            // Appends with no null or duplicate check, so a stream added twice appears twice in
            // getStreams and in toString.
            asset.streams.add(stream);
            return this;
        }
    }
}
