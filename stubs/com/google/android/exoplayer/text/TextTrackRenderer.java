// Stand-in for ExoPlayer r1.x's TextTrackRenderer: a subtitle renderer that reads no samples, so it hands on no cues.
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.ttml.TtmlParser;

public final class TextTrackRenderer extends TrackRenderer {
    public TextTrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper,
            TtmlParser... subtitleParsers) {
        super(source);
    }
}
