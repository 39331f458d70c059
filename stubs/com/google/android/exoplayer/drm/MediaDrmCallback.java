// Stand-in for ExoPlayer r1.x's MediaDrmCallback: runs a device's provisioning and key requests.
package com.google.android.exoplayer.drm;

import android.media.MediaDrm;

import java.io.IOException;
import java.util.UUID;

public interface MediaDrmCallback {
    byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException;

    byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException;
}
