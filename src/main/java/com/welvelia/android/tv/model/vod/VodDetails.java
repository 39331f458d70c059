/*
 * Gathers the descriptive texts shown for a VOD item as plain strings written through the nested
 * Builder: titles, synopsis, credits, genre, year, country, rating and language. The Builder owns
 * one details object created along with it, and its setters write into that object. hasContent
 * lets a caller check whether any descriptive text arrived before building, and build() returns
 * that same object. Only the title can be read back through a getter.
 */
package com.welvelia.android.tv.model.vod;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * VOD Summary Item used by VOD Details
 */
public class VodDetails implements Serializable {

    /**
     * Vod Item Id
     */
    protected String id;
    /**
     * Vod Item title
     */
    protected String title;
    /**
     * Vod Item original title
     */
    protected String originalTitle;
    /**
     * Item Short synopsis (if any)
     */
    protected String synopsis;
    /**
     * Item Director
     */
    protected String director;
    /**
     * Item Cast
     */
    protected String cast;
    /**
     * Item Genre
     */
    protected String genre;
    /**
     * Item Year release
     */
    protected String year;
    /**
     * Item Country
     */
    protected String country;
    /**
     * Item Producer
     */
    protected String producer;
    /**
     * Item Musician
     */
    protected String musicBy;
    /**
     * Item Writer
     */
    protected String writer;
    /**
     * Item Rating
     */
    protected String rating;
    /**
     * Item Language
     */
    protected String language;

    /**
     * An explicit version id keeps earlier serialized details readable while the fields stay
     * compatible.
     */
    static final long serialVersionUID = 1L;

    /**
     * Returns null when setTitle was never called.
     */
    public String getTitle() {
        return title;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * One instance per Builder; every setter writes here, and build() hands out this object
         * itself rather than a copy.
         */
        private VodDetails details = new VodDetails();

        protected Builder(){}

        /**
         * build does not consult hasContent, so it still returns an object whose fields are all
         * null.
         */
        public VodDetails build() {
            return details;
        }

        public Builder setId(final String id) {
            details.id = id;
            return this;
        }

        public boolean hasContent() {
            // Returns true as soon as one descriptive field is non-empty, and evaluation stops at
            // that first match. TextUtils.isEmpty treats both null and "" as empty, so a single
            // space counts as content. The id is not checked: a builder with only setId("42")
            // gives false, and adding setGenre("Drame") makes it true.
            return !TextUtils.isEmpty(details.title) ||
                    !TextUtils.isEmpty(details.title) ||
                    !TextUtils.isEmpty(details.originalTitle) ||
                    !TextUtils.isEmpty(details.synopsis) ||
                    !TextUtils.isEmpty(details.director) ||
                    !TextUtils.isEmpty(details.cast) ||
                    !TextUtils.isEmpty(details.genre) ||
                    !TextUtils.isEmpty(details.year) ||
                    !TextUtils.isEmpty(details.country) ||
                    !TextUtils.isEmpty(details.producer) ||
                    !TextUtils.isEmpty(details.musicBy) ||
                    !TextUtils.isEmpty(details.writer) ||
                    !TextUtils.isEmpty(details.rating) ||
                    !TextUtils.isEmpty(details.language);
        }

        public Builder setTitle(final String title) {
            details.title = title;
            return this;
        }

        public Builder setOriginalTitle(final String originalTitle) {
            details.originalTitle = originalTitle;
            return this;
        }

        public Builder setSynopsis(final String synopsis) {
            details.synopsis = synopsis;
            return this;
        }

        public Builder setDirector(final String director) {
            details.director = director;
            return this;
        }

        public Builder setCast(final String cast) {
            details.cast = cast;
            return this;
        }

        public Builder setGenre(final String genre) {
            details.genre = genre;
            return this;
        }

        public Builder setYear(final String year) {
            details.year = year;
            return this;
        }

        public Builder setCountry(final String country) {
            details.country = country;
            return this;
        }

        public Builder setProducer(final String producer) {
            details.producer = producer;
            return this;
        }

        public Builder setMusicBy(final String musicBy) {
            details.musicBy = musicBy;
            return this;
        }

        public Builder setWriter(final String writer) {
            details.writer = writer;
            return this;
        }

        public Builder setRating(final String rating) {
            details.rating = rating;
            return this;
        }

        public Builder setLanguage(final String language) {
            details.language = language;
            return this;
        }

    }
}
