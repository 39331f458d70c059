/*
 * Carries one downloadable media item for offline viewing: its id, URL, title, chosen quality and
 * the catalogue content it belongs to, on top of the fields held by OTGContent. Instances come
 * either from the Builder, which fills a single object in place through chained setters and
 * addQualities, or from a Parcel through CREATOR. writeToParcel and the Parcel constructor must
 * handle the fields in the same order, parent fields first, or unpacking puts values into the
 * wrong fields.
 */
package com.welvelia.android.tv.nmp.otg.provider;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGQuality;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dorsafen.nmp.sdk.download.MediaInfo;

public class NmpOtgContent extends OTGContent implements Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(NmpOtgContent.class);

    /**
     * Kept fixed so that serialized instances stay readable; changing it makes previously written
     * forms fail to deserialize.
     */
    private static final long serialVersionUID = 7104357035706468776L;

    /**
     * Android finds this static field by name to rebuild objects sent through a Parcel, and
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<NmpOtgContent> CREATOR = new Parcelable.Creator<NmpOtgContent>() {

        @Override
        public NmpOtgContent createFromParcel(final Parcel in) {
            return new NmpOtgContent(in);
        }

        @Override
        public NmpOtgContent[] newArray(final int size) {
            return new NmpOtgContent[size];
        }
    };

    private String mediaId;
    private String mediaUrl;
    private String mediaTitle;
    private OTGQuality quality;
    private SFRContent content;

    private NmpOtgContent() {
    }

    public NmpOtgContent(final Parcel in) {
        // Reads the parent's fields first, then the five own fields in exactly the order
        // writeToParcel writes them.
        super(in);
        mediaId = in.readString();
        mediaUrl = in.readString();
        mediaTitle = in.readString();
        quality = in.readParcelable(OTGQuality.class.getClassLoader());
        content = in.readParcelable(SFRContent.class.getClassLoader());
    }

    public String getMediaTitle() {
        return mediaTitle;
    }

    public OTGQuality getQuality() {
        return quality;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public SFRContent getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        // Zero states that no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        super.writeToParcel(out, flags);

        out.writeString(mediaId);
        out.writeString(mediaUrl);
        out.writeString(mediaTitle);
        out.writeParcelable(quality, flags);
        out.writeParcelable(content, flags);
    }

    public static NmpOtgContent.Builder builder() {
        return new NmpOtgContent.Builder();
    }

    /**
     * Shares one NmpOtgContent with the parent builder, so setters here and the inherited ones
     * write into the same object.
     */
    public static class Builder extends OTGContent.ContentBuilder<NmpOtgContent.Builder> {

        private NmpOtgContent content;

        protected Builder() {
            this(new NmpOtgContent());
        }

        protected Builder(final NmpOtgContent content) {
            super(content);
            this.content = content;
        }

        @Override
        public NmpOtgContent.Builder self() {
            return this;
        }

        /**
         * Returns that same instance without copying, so setters called after build still change
         * the built object.
         */
        public NmpOtgContent build() {
            return this.content;
        }

        public Builder setMediaId(final String value) {
            this.content.mediaId = value;
            return self();
        }

        public Builder setMediaUrl(final String value) {
            this.content.mediaUrl = value;
            return self();
        }

        public Builder setMediaTitle(final String value) {
            this.content.mediaTitle = value;
            return self();
        }

        public Builder setQuality(final OTGQuality value) {
            this.content.quality = value;
            return self();
        }

        public Builder setContent(final SFRContent value) {
            this.content.content = value;
            return self();
        }

        /**
         * Builds one quality entry per media bitrate falling inside a pixel quality's bitrate range.
         */
        public Builder addQualities(final long duration, final MediaInfo[] mediaInfos) {
            List<OTGQuality> qualities = new ArrayList<>();
            if (mediaInfos != null) {
                for (final MediaInfo mediaInfo : mediaInfos) {
                    for (final SFRCommonType.VIDEO_PIXEL_QUALITY vpq : SFRCommonType.VIDEO_PIXEL_QUALITY.values()) {
                        // Both bounds are strict, so a bitrate exactly equal to a range's minimum
                        // or maximum matches no entry for that range, and a bitrate lying inside
                        // several overlapping ranges yields one entry for each.
                        if (mediaInfo.getBitrate() > vpq.getMinBitrate() && mediaInfo.getBitrate() < vpq.getMaxBitrate()) {
                            // Each entry stores the estimated size for the whole duration, not the
                            // bitrate; for example duration 60 and bitrate 2000000 give 15000000.
                            qualities.add(OTGQuality.builder().setPixelQuality(vpq).setBitrate(NmpOtgContent.bytesFromBitrate(duration, mediaInfo.getBitrate())).build());
                        }
                    }
                }
            }
            // Always called, so a null or non-matching mediaInfos adds an empty list.
            addQualities(qualities);
            return self();
        }
    }

    public static long bytesFromBitrate(final long duration, final int bitrate) {
        // The int bitrate is widened to long before multiplying by the long duration, and dividing
        // by 8.0 then casting truncates toward zero, e.g. bitrate 1000 and duration 3 give 3000 /
        // 8.0 = 375.
        return (long) ((bitrate * duration) / 8.0);
    }
}
