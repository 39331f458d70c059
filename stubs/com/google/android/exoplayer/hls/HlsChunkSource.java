// Stand-in for ExoPlayer r1.x's HlsChunkSource: it loads no segments.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;

public final class HlsChunkSource {

    public static final int ADAPTIVE_MODE_SPLICE = 1;

    /**
     * Ignores every argument; ExoPlayer's source loads playlists and segments.
     */
    public HlsChunkSource(boolean isMaster, DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
            HlsTrackSelector trackSelector, BandwidthMeter bandwidthMeter,
            PtsTimestampAdjusterProvider timestampAdjusterProvider, int adaptiveMode) {
    }
}
