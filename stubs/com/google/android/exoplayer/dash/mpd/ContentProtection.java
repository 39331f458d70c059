// Stand-in for ExoPlayer r1.x's ContentProtection: a DRM system of an adaptation set (uuid from its
// schemeIdUri "urn:uuid:...", null otherwise) and its PSSH box (cenc:pssh), if given.
package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.drm.DrmInitData;

import java.util.UUID;

public final class ContentProtection {

    public final UUID uuid;
    public final DrmInitData.SchemeInitData data;

    public ContentProtection(UUID uuid, DrmInitData.SchemeInitData data) {
        this.uuid = uuid;
        this.data = data;
    }
}
