// Stand-in for ExoPlayer r1.x's MetadataTrackRenderer: a timed-metadata renderer that reads no samples, so it hands
// on no metadata.
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

public final class MetadataTrackRenderer<T> extends TrackRenderer {

    public interface MetadataRenderer<T> {
        void onMetadata(T metadata);
    }

    public MetadataTrackRenderer(SampleSource source, Id3Parser metadataParser, MetadataRenderer<T> metadataRenderer,
            Looper metadataRendererLooper) {
        super(source);
    }
}
