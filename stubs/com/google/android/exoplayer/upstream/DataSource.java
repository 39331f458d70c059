// Stand-in for ExoPlayer r1.x's DataSource: open returns the length (-1 unknown), read returns -1 at the end.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {
    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
