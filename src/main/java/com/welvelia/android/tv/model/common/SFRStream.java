/*
 * Describes one playable stream: enum attributes for DRM, protocol, content type and source,
 * quality values, a token, a URL and a string map of extras. StreamBuilder creates it, and it
 * moves between Android components as a Parcelable or through serialization. StreamProtocols maps
 * protocol name strings onto DrmType and Protocol. StreamParams holds the extras key names and a
 * rank table that compares two streams by their token format. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order. Builders hand out the instance they
 * edit, so a built stream stays mutable through its builder and through setToken and putExtra.
 */
package com.welvelia.android.tv.model.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.tv.model.subscription.ServiceInfo2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A playable stream: DRM, protocol, content type, source, token, URL and extra parameters.
 */
public class SFRStream implements Parcelable, Serializable {

    /**
     * Changes this instance in place, so every holder of the same reference sees the new token.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Adds or replaces one entry; a repeated key overwrites the earlier value.
     */
    public void putExtra(String key, String value) {
        this.extras.put(key, value);
    }

    private static final long serialVersionUID = 1L;

    /**
     * Private constructor
     */
    private SFRStream() {
    }

    public static class StreamProtocols {

        /**
         * Returns the name unchanged when it is one of the seven recognized protocol names, and
         * null otherwise. Matching is case-sensitive, so "hls" gives null, and a null argument
         * throws NullPointerException from the string switch.
         */
        public static String validateType(String st) {
            String result = null;
            switch (st) {
                case "HLS":
                    result = "HLS";
                    break;
                case "HLS_ENC_NOAUDIOONLY":
                    result = "HLS_ENC_NOAUDIOONLY";
                    break;
                case "HLS_ENC":
                    result = "HLS_ENC";
                    break;
                case "SMOOTH":
                    result = "SMOOTH";
                    break;
                case "SMOOTH_ENC":
                    result = "SMOOTH_ENC";
                    break;
                case "HSS_PR":
                    result = "HSS_PR";
                    break;
                case "DASH":
                    result = "DASH";
                    break;
            }
            return result;
        }


        /**
         * Only "HSS_PR" maps to PR_DRM; the other six recognized names map to NONE, and any other
         * name returns null. A null name throws NullPointerException.
         */
        public static DrmType toDrmType(String st) {
            DrmType result = null;
            switch (st) {
                case "HLS":
                case "HLS_ENC":
                case "HLS_ENC_NOAUDIOONLY":
                case "SMOOTH":
                case "SMOOTH_ENC":
                case "DASH":
                    result = DrmType.NONE;

                    break;
                case "HSS_PR":
                    result = DrmType.PR_DRM;

                    break;
            }

            return result;
        }

        /**
         * The three HLS variants give HLS, SMOOTH, SMOOTH_ENC and HSS_PR give SS, and DASH gives
         * DASH. Unrecognized names give null, not UNKNOWN.
         */
        public static Protocol toProtocol(String st) {
            Protocol result = null;
            switch (st) {
                case "HLS":
                case "HLS_ENC":
                case "HLS_ENC_NOAUDIOONLY":

                    result = Protocol.HLS;

                    break;
                case "SMOOTH":
                case "SMOOTH_ENC":
                case "HSS_PR":

                    result = Protocol.SS;

                    break;

                case "DASH":

                    result = Protocol.DASH;

                    break;
            }

            return result;
        }
    }

    public static class StreamParams {

        /**
         * Names of keys looked up in a stream's extras map; isHigherQuality reads tokenFormatKey.
         */
        public static String tokenFormatKey = "stream_token_format";
        public static String entitlementIdKey = "entitlement_id";
        public static String canalDiffusionKey = "canal_diffusion";
        public static String profileSetKey = "profile_set";
        public static String otgUrlKey = "otg_url";
        public static String catalogKey = "catalog";
        public static String orderIdKey = "order_id";
        public static String requestedContentIdKey = "requested_content_id";

        /**
         * Rank for each token format string, where a larger number means higher quality. The
         * static block fills it once and later code only reads it, using exact, case-sensitive
         * lookups.
         */
        private static TreeMap<String, Integer> qualityRanks;

        static {
            qualityRanks = new TreeMap<>();

            qualityRanks.put("low", 1);
            qualityRanks.put("middle", 2);
            qualityRanks.put("high", 3);
            qualityRanks.put("800k", 4);
            qualityRanks.put("1200k", 6);
            qualityRanks.put("formatHD", 7);
            qualityRanks.put("drm", 8);

        }


        /**
         * Compares the ranks of the two streams' token formats; unknown formats never rank higher.
         */
        public static boolean isHigherQuality(SFRStream source, SFRStream compare) {
            boolean result = false;
            // Example: source "1200k" (rank 6) against compare "800k" (rank 4) gives true, while
            // the reverse or two equal formats give false. A null stream argument throws
            // NullPointerException.
            String sourceStr = source.getExtra(tokenFormatKey);
            String compareStr = compare.getExtra(tokenFormatKey);
            if ((sourceStr != null) && (compareStr != null)) {
                Integer source1 = qualityRanks.get(sourceStr);
                Integer source2 = qualityRanks.get(compareStr);
                if ((source1 != null) && (source2 != null) && (source1 > source2)) {
                    result = true;
                }
            }

            return result;
        }

    }

    // Enums

    public enum DrmType {
        NONE,
        PR_DRM,
        WV_DRM,
        DORSAFEN_PRM
    }

    public enum Protocol {
        RTSP,
        HLS,
        SS,
        DASH,
        DORSAFEN,
        UNKNOWN
    }

    public enum ContentType {
        LIVE,
        LIVE_RESTART,
        REPLAY,
        SVOD_TRAILER,
        SVOD,
        LEAD,
        MEDIACENTER,
        SHARECAST_VOD,
        SHARECAST_PVR,
        PRM_LIVE,
        OTG_VOD_EXO,
        OTG_VOD_NMP
    }

    public enum SourceType {
        DEVICE,
        GOOGLECAST
    }

    /**
     * These fields stay null unless set, except sourceType, which starts at DEVICE, and extras,
     * which starts empty. The Parcel constructor and writeToParcel carry every one of them.
     */
    protected DrmType drmType;
    protected Protocol protocol;
    protected ContentType contentType;
    protected SFRCommonType.VIDEO_QUALITY videoQuality;
    protected ServiceInfo2.Kind offerType;
    protected SourceType sourceType = SourceType.DEVICE;
    protected String token;
    protected String url;
    protected Map<String, String> extras = new HashMap<>();
    protected SFRCommonType.VIDEO_PIXEL_QUALITY pixelQuality;

    @Override
    public String toString() {
        // Returns an empty string, so StreamGroup.toString shows only the "stream[i]=" labels for
        // its streams.
        return "";
    }

    public DrmType getDrmType() {
        return drmType;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public SFRCommonType.VIDEO_QUALITY getVideoQuality() {
        return videoQuality;
    }

    public ServiceInfo2.Kind getOfferType() {
        return offerType;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }

    public String getExtra(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        return extras != null ? extras.get(key) : null;
    }

    public SFRCommonType.VIDEO_PIXEL_QUALITY getPixelQuality() {
        return pixelQuality;
    }

    public static StreamBuilder builder() {
        return new StreamBuilder();
    }

    /**
     * Wraps the given stream itself, not a copy, so setters on the returned builder change that
     * stream in place.
     */
    public static StreamBuilder toBuilder(SFRStream stream) {
        return new StreamBuilder(stream);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each enum arrives as its name
     * or null, and null leaves the field at its default. A name that is not a constant of its enum
     * makes valueOf throw IllegalArgumentException.
     */
    public SFRStream(Parcel source) {

        String val = source.readString();
        if (val != null) {
            drmType = DrmType.valueOf(val);
        }
        val = source.readString();
        if (val != null) {
            protocol = Protocol.valueOf(val);
        }
        val = source.readString();
        if (val != null) {
            contentType = ContentType.valueOf(val);
        }
        // If writeToParcel wrote a null sourceType, it comes back as DEVICE, because the field
        // initializer already set it and null skips the assignment.
        val = source.readString();
        if (val != null) {
            sourceType = SourceType.valueOf(val);
        }
        val = source.readString();
        if (val != null) {
            videoQuality = SFRCommonType.VIDEO_QUALITY.valueOf(val);
        }
        val = source.readString();
        if (val != null) {
            offerType = ServiceInfo2.Kind.valueOf(val);
        }
        token = source.readString();
        url = source.readString();

        // The count written before the pairs drives the loop. extras is already an empty HashMap
        // from its initializer, and a duplicate key keeps its last value.
        int nbExtras = source.readInt();
        String key;
        String value;
        for (int i = 0; i < nbExtras; i++) {
            key = source.readString();
            value = source.readString();
            extras.put(key, value);
        }
        // pixelQuality is read last because writeToParcel writes it after the extras pairs.
        val = source.readString();
        if (val != null) {
            pixelQuality = SFRCommonType.VIDEO_PIXEL_QUALITY.valueOf(val);
        }
    }

	/* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
	 */

    @Override
    public int describeContents() {
        // The stream writes no file descriptors, so the contents flag is 0.
        return 0;
    }

	/* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums travel as name() strings or null. Any write added, removed or moved here needs the
        // same change in the Parcel constructor.
        dest.writeString(drmType != null ? drmType.name() : null);
        dest.writeString(protocol != null ? protocol.name() : null);
        dest.writeString(contentType != null ? contentType.name() : null);
        dest.writeString(sourceType != null ? sourceType.name() : null);
        dest.writeString(videoQuality != null ? videoQuality.name() : null);
        dest.writeString(offerType != null ? offerType.name() : null);
        dest.writeString(token);
        dest.writeString(url);
        // The entry count goes first so the reader knows how many key/value pairs follow. HashMap
        // iteration order does not matter, because the reader puts each pair back into a map.
        dest.writeInt(extras.size());
        for (Map.Entry<String, String> keyVal : extras.entrySet()) {
            dest.writeString(keyVal.getKey());
            dest.writeString(keyVal.getValue());
        }
        dest.writeString(pixelQuality != null ? pixelQuality.name() : null);
    }

    /**
     * Parcelable creator
     */
    public static final Parcelable.Creator<SFRStream> CREATOR = new Parcelable.Creator<SFRStream>() {

        @Override
        public SFRStream[] newArray(int size) {
            return new SFRStream[size];
        }

        @Override
        public SFRStream createFromParcel(Parcel source) {
            // Android uses CREATOR to rebuild streams from a Parcel, and each one goes through the
            // Parcel constructor.
            return new SFRStream(source);
        }
    };

    /**
     * Every setter writes straight into the one wrapped stream and returns this for chaining.
     * build returns that same instance without any check, so calling build twice yields one shared
     * object.
     */
    public static class StreamBuilder {
        private SFRStream stream;

        protected StreamBuilder() {
            // Starts from a fresh stream with DEVICE as its source and empty extras.
            stream = new SFRStream();

        }

        protected StreamBuilder(SFRStream s) {
            stream = s;
        }

        public SFRStream build() {

            return stream;
        }

        public StreamBuilder setToken(String token) {
            stream.token = token;
            return this;
        }

        public StreamBuilder setDrmType(DrmType drmType) {
            stream.drmType = drmType;
            return this;
        }

        public StreamBuilder setProtocol(Protocol protocol) {
            stream.protocol = protocol;
            return this;
        }

        public StreamBuilder setContentType(SFRStream.ContentType contentType) {
            stream.contentType = contentType;
            return this;
        }

        public StreamBuilder setSourceType(SFRStream.SourceType sourceType) {
            stream.sourceType = sourceType;
            return this;
        }

        public StreamBuilder setVideoQuality(SFRCommonType.VIDEO_QUALITY videoQuality) {
            stream.videoQuality = videoQuality;
            return this;
        }

        public StreamBuilder setOfferType(ServiceInfo2.Kind offerType) {
            stream.offerType = offerType;
            return this;
        }

        public StreamBuilder setUrl(String url) {
            stream.url = url;
            return this;
        }

        public StreamBuilder putExtra(String key, String value) {
            // Overwrites any earlier value stored under the same key.
            stream.extras.put(key, value);
            return this;
        }

        public StreamBuilder setPixelQuality(SFRCommonType.VIDEO_PIXEL_QUALITY pixelQuality) {
            stream.pixelQuality = pixelQuality;
            return this;
        }
    }
}
