/*
 * Serves as ExoPlayer's MediaDrmCallback, posting provisioning and key requests over HTTP through
 * Util.executePost. The constructor checks the provider name and fixes a fallback key-request URI.
 * executeKeyRequest uses that URI only when the DRM request carries no default URL, while
 * executeProvisionRequest always uses the request's default URL with the payload appended. Both
 * methods return the response bytes directly.
 */
package com.welvelia.android.exo.drm;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.util.Util;
import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.player.PlaybackControl;
import com.welvelia.android.util.AppLogger;

import java.io.IOException;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DrmKeyCallback implements MediaDrmCallback {

    public static final String TAG = DrmKeyCallback.class.getSimpleName();

    private final String contentId;
    private final String keyRequestUri;
    private final String provider;

    /**
     * Chooses the fallback key-request URI from the provider. The test provider gets a URI built
     * from the content id and provider name. The second known provider, or a null provider, leaves
     * the URI empty. Any other name fails construction with a PlaybackException.
     */
    public DrmKeyCallback(String contentId, String provider) throws PlaybackControl.PlaybackException {

        if (LogFilter.isVerbose()) {
            AppLogger.debug(TAG, String.format("@new instanceof of %s(contentId: %s, provider: %s)", TAG, contentId, provider));
        }

        this.contentId = contentId;
        this.provider = provider;

        if (this.provider != null) {
            String keyRequestUri1;
            switch (this.provider) {
                case "widevine_test":
                    keyRequestUri1 = "https://proxy.uat.widevine.com/proxy?video_id=" + this.contentId + "&provider=" + this.provider;
                    break;

                case "sfr":
                    keyRequestUri1 = "";
                    break;

                default:
                    throw new PlaybackControl.PlaybackException(String.format("Unknown provider '%s'", this.provider));
            }
            this.keyRequestUri = keyRequestUri1;
        } else {
            this.keyRequestUri = "";
        }

        if (LogFilter.isVerbose()) {
            AppLogger.debug(TAG, String.format("@new instanceof of %s(...) - mKeyRequestUri: %s", TAG, this.keyRequestUri));
        }
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException {

        if (LogFilter.isVerbose()) {
            AppLogger.debug(TAG, String.format("executeProvisionRequest(uuid: %s, request: %s)", uuid, request));
        }

        // The provisioning payload is appended to the default URL as text, and the POST carries no
        // body.
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());

        if (LogFilter.isVerbose()) {
            AppLogger.debug(TAG, String.format("executeProvisionRequest(...) - url: %s", url));
        }

        return Util.executePost(url, null, null);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException {

        if (LogFilter.isVerbose()) {
            AppLogger.debug(TAG, String.format("executeKeyRequest(uuid: %s, request: %s)", uuid, request));
        }

        String url = request.getDefaultUrl();
        // The URI fixed at construction is used only when the request brings no default URL of its
        // own.
        if (TextUtils.isEmpty(url)) {
            url = this.keyRequestUri;
        }

        if (LogFilter.isVerbose()) {
            AppLogger.debug(TAG, String.format("executeKeyRequest(...) - url: %s", url));
        }

        // Posts the raw key-request bytes and hands the server's response bytes back to the caller
        // unchanged.
        return Util.executePost(url, request.getData(), null);
    }
}
