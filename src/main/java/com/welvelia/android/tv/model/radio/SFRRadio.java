/*
 * Describes a radio content with a name, a stream URI and two images, filled in by a nested
 * builder that changes one instance and returns it from build. Only the id inherited from
 * SFRContent and the name cross a Parcel, written and read in that order. After unparceling,
 * streamUri, logo and banner are null. Equality compares names ignoring case, with two null names
 * equal, and the hash is case-folded to agree.
 */
package com.welvelia.android.tv.model.radio;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.util.StringUtils;

/**
 * <ul>
 * <li>name : nom de la radio</li>
 * <li>streamUri : uri pour accéder au stream de la radio</li>
 * </ul>
 */
public class SFRRadio extends SFRContent {

    protected String name, streamUri;
    protected SFRImageInfo logo, banner;

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "={ name=" + name + " streamUri=" + streamUri + "}";
    }

    public String getName() {
        return name;
    }

    public SFRImageInfo getLogo() {
        return logo;
    }

    /**
     * The thumbnail is the logo image itself; the banner is not used here.
     */
    public SFRImageInfo getThumbnail() {
        return logo;
    }

    public String getStreamUri() {
        return streamUri;
    }

    public SFRRadio() {
    }

    /**
     * Must read in the order writeToParcel writes: id, then name.
     */
    public SFRRadio(final Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    public static final Parcelable.Creator<SFRRadio> CREATOR = new Parcelable.Creator<SFRRadio>() {
        @Override
        public SFRRadio createFromParcel(Parcel in) {
            return new SFRRadio(in);
        }

        @Override
        public SFRRadio[] newArray(int size) {
            return new SFRRadio[size];
        }
    };

    public static SFRRadioBuilder builder() {
        return new SFRRadioBuilder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Only id and name are written, so the other fields are not restored on the receiving
        // side.
        dest.writeString(id);
        dest.writeString(name);

    }

    @Override
    public int hashCode() {
        // Two radios with null names are equal and both hash to 0.
        // Case-folded so that names equal ignoring case hash alike.
        return StringUtils.hashIgnoreCase(name);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Anything that is not an SFRRadio, including null, gives false.
        if (o instanceof SFRRadio) {
            // A null name matches only another null name; otherwise the names compare ignoring
            // case, so "Jazz" equals "JAZZ".
            if (name != null) {
                result = name.equalsIgnoreCase(((SFRRadio) o).getName());

            } else {
                result = (((SFRRadio) o).getName() == null);
            }
        }
        return result;
    }

    public static class SFRRadioBuilder {

        private SFRRadio radio;

        protected SFRRadioBuilder() {
            this.radio = new SFRRadio();
        }

        /**
         * Returns the instance being filled, not a copy.
         */
        public SFRRadio build() {
            return radio;
        }

        public SFRRadioBuilder setName(final String name) {
            radio.name = name;
            return this;
        }

        public SFRRadioBuilder setLogo(final SFRImageInfo logo) {
            radio.logo = logo;
            return this;
        }

        public SFRRadioBuilder setBanner(final SFRImageInfo banner) {
            radio.banner = banner;
            return this;
        }

        public SFRRadioBuilder setStreamUri(final String streamUri) {
            radio.streamUri = streamUri;
            return this;
        }

    }
}
