// Stand-in for ExoPlayer r1.x's MediaFormatHolder: the DRM data read with a format.
package com.google.android.exoplayer;

import com.google.android.exoplayer.drm.DrmInitData;

public final class MediaFormatHolder {
    public DrmInitData drmInitData;
}
