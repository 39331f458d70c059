/*
 * Holds an EPG genre as a name and a label, filled in by a nested builder. The builder creates one
 * instance through the protected constructor, sets its fields in place, and build returns that
 * same object. Parceling writes the name and then the label, and the creator rebuilds the genre
 * through the builder's readFromParcel in the same order. Equality and hash use only the name, so
 * two genres that differ only by label are equal.
 */
package com.welvelia.android.tv.model.epg;

import android.os.Parcel;
import android.os.Parcelable;

public class SFREpgGenre implements Parcelable {

    protected String name;
    protected String label;

    protected SFREpgGenre() {

    }

    public String getName() {
        return name;
    }

    public static SFREpgGenreBuilder builder() {
        return new SFREpgGenreBuilder();
    }

    public static final Creator<SFREpgGenre> CREATOR = new Creator<SFREpgGenre>() {
        @Override
        public SFREpgGenre createFromParcel(Parcel in) {
            // Reads the fields in the order writeToParcel wrote them, name then label; changing
            // one order without the other swaps the two values.
            return new SFREpgGenreBuilder().readFromParcel(in).build();
        }

        @Override
        public SFREpgGenre[] newArray(int size) {
            return new SFREpgGenre[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(label);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SFREpgGenre &&
                name.equals(((SFREpgGenre) o).getName());
    }

    @Override
    public int hashCode() {
        // Uses only the name, as equals does, so equal genres hash alike; a null name hashes to 0.
        return name == null ? 0 : name.hashCode();
    }

    /**
     * Builder pour les genres
     */
    public static class SFREpgGenreBuilder {

        private SFREpgGenre genre;

        protected SFREpgGenreBuilder() {
            this.genre = new SFREpgGenre();
        }

        /**
         * Returns the instance being filled, not a copy, so setter calls made on this builder
         * after build still change the returned genre.
         */
        public SFREpgGenre build() {
            return genre;
        }

        public SFREpgGenreBuilder setName(final String name) {
            genre.name = name;
            return this;
        }

        public SFREpgGenreBuilder setLabel(final String label) {
            genre.label = label;
            return this;
        }

        public SFREpgGenreBuilder readFromParcel(Parcel in) {
            genre.name = in.readString();
            genre.label = in.readString();
            return this;
        }
    }
}
