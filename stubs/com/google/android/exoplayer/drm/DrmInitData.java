// Stand-in for ExoPlayer r1.x's DrmInitData: the DRM data of a stream, by DRM system.
package com.google.android.exoplayer.drm;

import java.util.UUID;

public interface DrmInitData {

    SchemeInitData get(UUID schemeUuid);

    final class SchemeInitData {
        public final byte[] data;

        public SchemeInitData(byte[] data) {
            this.data = data;
        }
    }
}
