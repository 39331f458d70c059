// Stand-in for ExoPlayer r1.x's DrmSessionManager: what the renderers are given to decrypt with.
package com.google.android.exoplayer.drm;

public interface DrmSessionManager {
}
