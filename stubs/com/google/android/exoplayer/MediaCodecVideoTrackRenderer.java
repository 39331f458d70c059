// Stand-in for ExoPlayer r1.x's MediaCodecVideoTrackRenderer: a video renderer that decodes nothing.
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * Keeps only the sample source and drops the context, codec selector, scaling mode, DRM manager,
 * handler and listener, so nothing is decoded, no surface is drawn and no listener is called,
 * unlike ExoPlayer.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
            int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        super(source);
    }

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
            int videoScalingMode, long allowedJoiningTimeMs, DrmSessionManager drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        super(source);
    }
}
