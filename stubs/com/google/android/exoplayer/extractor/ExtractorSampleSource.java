// Stand-in for ExoPlayer r1.x's ExtractorSampleSource: for a progressive stream (MP3, MP4); on prepare it opens the
// URI once to check that it answers, and keeps the error for maybeThrowError. It extracts no samples, so the
// duration stays unknown.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

public final class ExtractorSampleSource implements SampleSource, SampleSource.SampleSourceReader {

    private final Uri uri;
    private final DataSource dataSource;
    private IOException error;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    public SampleSourceReader register() {
        return this;
    }

    @Override
    public boolean prepare(long positionUs) {
        try {
            try {
                dataSource.open(new DataSpec(uri));
            } finally {
                dataSource.close();
            }
        } catch (IOException e) {
            error = e;
        }
        return error == null;
    }

    @Override
    public void maybeThrowError() throws IOException {
        if (error != null) {
            throw error;
        }
    }
}
