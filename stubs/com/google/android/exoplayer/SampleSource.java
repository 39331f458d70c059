// Stand-in for ExoPlayer r1.x's SampleSource. The defaults describe a source that knows no tracks and holds no
// samples; readData answers -1 end of stream, -2 nothing read, -3 sample read, -4 format read.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

    SampleSourceReader register();

    interface SampleSourceReader {
        default boolean prepare(long positionUs) {
            return true;
        }

        default int getTrackCount() {
            return 0;
        }

        default MediaFormat getFormat(int track) {
            return null;
        }

        default void enable(int track, long positionUs) {
        }

        default void disable(int track) {
        }

        default void maybeThrowError() throws IOException {
        }

        default boolean continueBuffering(int track, long positionUs) {
            return true;
        }

        default void seekToUs(long positionUs) {
        }

        default long getBufferedPositionUs() {
            return 0;
        }

        default void release() {
        }

        default long readDiscontinuity(int track) {
            return Long.MIN_VALUE;
        }

        default int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder) {
            return -2;
        }
    }
}
