package com.welvelia.android.tv.api.tv.response;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model class storing stream description retrieved from the API.
 *
 */
public class StreamInfo {

    private static final Logger LOG = LoggerFactory.getLogger(StreamInfo.class);


    /**
     * Gson fills these from the JSON keys, and each stays null when its key is missing. Every
     * getter except getUrl turns null into a default.
     */
    @SerializedName("url")
    private String url;
    @SerializedName("format")
    private String format;
    @SerializedName("drm")
    private String drm;
    @SerializedName("identity")
    private String identity;


    @Override
    public String toString() {
        return "";
    }


    /**
     * Get the stream url.
     *
     * @return Url of the stream if set, null otherwise.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Get the streaming url type.
     *
     * @return Streaming url type if set, SS by default
     */
    public SFRStream.Protocol getStreamType() {
        final SFRStream.Protocol streamType;
        // A missing format, "hss" and any unrecognised value all fall back to SS. Matching ignores
        // case, so "HLS" equals "hls".
        if (TextUtils.isEmpty(format)) {
            streamType = SFRStream.Protocol.SS;
        } else if (format.equalsIgnoreCase("hss")) {
            streamType = SFRStream.Protocol.SS;
        } else if (format.equalsIgnoreCase("hls")) {
            streamType = SFRStream.Protocol.HLS;
        } else if (format.equalsIgnoreCase("dash")) {
            streamType = SFRStream.Protocol.DASH;
        } else {
            streamType = SFRStream.Protocol.SS;
        }

        return streamType;
    }


    /**
     * Get the drm type
     * @return DRM type if set, none by default
     */
    public SFRStream.DrmType getDrmType() {
        final SFRStream.DrmType drmType;

        // Only "pr" or "PLAYREADY", in any case, select PlayReady. Anything else, including an
        // empty field, means no DRM.
        if (TextUtils.isEmpty(drm)) {
            drmType = SFRStream.DrmType.NONE;
        } else if (drm.equalsIgnoreCase("pr") || drm.equalsIgnoreCase("PLAYREADY")) {
            drmType = SFRStream.DrmType.PR_DRM;
        } else {
            drmType = SFRStream.DrmType.NONE;
        }

        return drmType;
    }


    /**
     * Get the Kind of account associated with the streaming url
     * @return Kind of account associated with the streaming url
     */
    public ServiceInfo2.Kind getAccessType() {
        final ServiceInfo2.Kind accessType;

        // Only "mobile" yields MOBILE. A missing identity, "landline" or any other value defaults
        // to FIXE.
        if (TextUtils.isEmpty(identity)) {
            accessType = ServiceInfo2.Kind.FIXE;
        } else if (identity.equalsIgnoreCase("mobile")) {
            accessType = ServiceInfo2.Kind.MOBILE;
        } else if (identity.equalsIgnoreCase("landline")) {
            accessType = ServiceInfo2.Kind.FIXE;
        } else {
            accessType = ServiceInfo2.Kind.FIXE;
        }

        return accessType;
    }
}
