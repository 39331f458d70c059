/*
 * Describes one VOD catalog entry: id, title, summary, offer type, image and backdrop URLs,
 * duration, downloadable flag, rating and genre. These are filled in through the nested Builder,
 * whose setters all write into one item created with the builder and returned unchanged by
 * build().
 */
package com.welvelia.android.tv.model.vod;

import java.io.Serializable;

/**
 * VOD Item representing a VOD entry
 */
public class VodItemBase implements Serializable {
    /**
     * Item Id
     */
    protected String id;
    /**
     * Item title
     */
    protected String title;
    /**
     * Item summary
     */
    protected String summary;
    /**
     * Item offer type
     *
     * @see VodTypes.OfferType
     */
    protected VodTypes.OfferType offerType;
    /**
     * Image URL to use for this Item
     */
    protected String imageUrl;
    /**
     * Backdrop URL to use for this Item
     */
    protected String backdropUrl;
    /**
     * Item duration
     */
    protected int duration;
    /**
     * Item downloadable status
     */
    protected boolean downloadable;
    /**
     * Item Rating
     */
    protected String rating;
    /**
     * Item Genre
     */
    protected String genre;
    /**
     * An explicit version id keeps serialized items readable while the field set stays compatible.
     */
    static final long serialVersionUID = 1L;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Created once per Builder, so calling build() twice returns the same object, and later
         * setters still change it.
         */
        private VodItemBase item = new VodItemBase();

        /**
         * Because the constructor is protected, code outside this package that does not subclass
         * Builder gets one through builder().
         */
        protected Builder() {
        }

        public VodItemBase build() {
            return item;
        }

        public Builder setId(String id) {
            item.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            item.title = title;
            return this;
        }

        public Builder setSummary(String summary) {
            item.summary = summary;
            return this;
        }

        public Builder setOfferType(VodTypes.OfferType offerType) {
            item.offerType = offerType;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            item.imageUrl = imageUrl;
            return this;
        }

        public Builder setBackdropUrl(String backdropUrl) {
            item.backdropUrl = backdropUrl;
            return this;
        }

        /**
         * Stored as a primitive int, so an item whose duration was never set reports 0 rather than
         * null, unlike the boxed duration in VodAsset.
         */
        public Builder setDuration(int duration) {
            item.duration = duration;
            return this;
        }

        public Builder setDownloadable(boolean downloadable) {
            item.downloadable = downloadable;
            return this;
        }

        public Builder setRating(String rating) {
            item.rating = rating;
            return this;
        }

        public Builder setGenre(String genre) {
            item.genre = genre;
            return this;
        }
    }
}
