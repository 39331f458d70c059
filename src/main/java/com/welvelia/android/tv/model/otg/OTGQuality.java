/*
 * Describes one downloadable variant of a content item as a pixel-quality level plus a bitrate.
 * Instances come from builder() and QualityBuilder, and are parcelled with the pixel quality first
 * as a nested Parcelable and the bitrate second. selectBest picks the highest-bitrate variant from
 * a list by sorting that list.
 */
package com.welvelia.android.tv.model.otg;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.tv.model.common.SFRCommonType;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OTGQuality implements Parcelable, Serializable {

    private static final long serialVersionUID = 5441699386883629465L;

    SFRCommonType.VIDEO_PIXEL_QUALITY pixelQuality;
    long bitrate;

    /**
     * Protected, so code outside the package and its subclasses obtains instances through
     * builder() or the Parcel constructor.
     */
    protected OTGQuality() {
    }

    public static class QualityBuilder {
        protected OTGQuality quality;

        protected QualityBuilder() {
            quality = new OTGQuality();
        }

        /**
         * Returns the builder's single instance rather than a copy, so setters called after build
         * still change the object already returned.
         */
        public OTGQuality build() {
            return quality;
        }

        public QualityBuilder setPixelQuality(final SFRCommonType.VIDEO_PIXEL_QUALITY pixelQuality) {
            quality.pixelQuality = pixelQuality;

            return this;
        }

        public QualityBuilder setBitrate(final long bitrate) {
            quality.bitrate = bitrate;

            return this;
        }
    }

    public static QualityBuilder builder() {
        return new QualityBuilder();
    }

    public SFRCommonType.VIDEO_PIXEL_QUALITY getPixelQuality() {
        return pixelQuality;
    }

    public long getBitrate() {
        return bitrate;
    }

    // sorts the list by descending bitrate and returns the first one
    public static OTGQuality selectBest(final List<OTGQuality> qualities) {
        OTGQuality quality = null;

        if (qualities != null && !qualities.isEmpty()) {
            // The caller's list is sorted in place and stays reordered afterwards;
            // Collections.sort is stable, so entries with equal bitrates keep their original
            // relative order.
            Collections.sort(qualities, new Comparator<OTGQuality>() {
                @Override
                public int compare(final OTGQuality quality1, final OTGQuality quality2) {
                    return compareBitrates(quality1, quality2);
                }

                // Explicit comparisons give descending order without subtracting longs and
                // narrowing to int, which could overflow; bitrates 500, 2000 and 1200 sort to
                // 2000, 1200, 500.
                public int compareBitrates(final OTGQuality quality1, final OTGQuality quality2) {
                    int result = 0;

                    if (quality1.getBitrate() > quality2.getBitrate()) {
                        result = -1;
                    } else if (quality1.getBitrate() < quality2.getBitrate()) {
                        result = 1;
                    }

                    return result;
                }
            });

            // After sorting, index 0 holds the highest bitrate; a null or empty list skips this
            // and returns null.
            quality = qualities.get(0);
        }

        return quality;
    }


    ///////////////////////////////////////////////////////////////////////////////
    // *** Parcelable part
    ///////////////////////////////////////////////////////////////////////////////
    public OTGQuality(final Parcel source) {
        // Reads in the same order writeToParcel writes, pixel quality first and then the bitrate
        // long.
        this.pixelQuality = source.readParcelable(SFRCommonType.VIDEO_PIXEL_QUALITY.class.getClassLoader());
        this.bitrate = source.readLong();
    }

    public static final Creator<OTGQuality> CREATOR = new Creator<OTGQuality>() {
        @Override
        public OTGQuality createFromParcel(final Parcel source) {
            return fromParcel(source);
        }

        @Override
        public OTGQuality[] newArray(final int size) {
            return arrayOf(size);
        }

        public OTGQuality fromParcel(final Parcel source) {
            return new OTGQuality(source);
        }

        public OTGQuality[] arrayOf(final int size) {
            return new OTGQuality[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(pixelQuality, flags);
        dest.writeLong(bitrate);
    }
    // *** End of Parcelable part
}
