// Stand-in for ExoPlayer r1.x's DefaultUriDataSource: reads file URIs (and paths) itself and hands the others to
// its HTTP source.
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class DefaultUriDataSource implements UriDataSource {

    private final UriDataSource httpDataSource;
    private DataSpec dataSpec;
    private RandomAccessFile file;
    private long bytesRemaining;

    public DefaultUriDataSource(Context context, String userAgent) {
        this(context, null, userAgent);
    }

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this(context, listener, new DefaultHttpDataSource(userAgent, null, listener));
    }

    public DefaultUriDataSource(Context context, TransferListener listener, UriDataSource httpDataSource) {
        this.httpDataSource = httpDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        String scheme = dataSpec.uri.getScheme();
        if (scheme != null && !"file".equals(scheme)) {
            return httpDataSource.open(dataSpec);
        }
        file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
        file.seek(dataSpec.position);
        bytesRemaining = dataSpec.length == -1 ? file.length() - dataSpec.position : dataSpec.length;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (file == null) {
            return httpDataSource.read(buffer, offset, readLength);
        }
        if (bytesRemaining == 0) {
            return -1;
        }
        int read = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        if (read > 0) {
            bytesRemaining -= read;
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        if (file != null) {
            RandomAccessFile open = file;
            file = null;
            open.close();
        } else if (dataSpec != null) {
            httpDataSource.close();
        }
        dataSpec = null;
    }

    @Override
    public String getUri() {
        return dataSpec == null ? null : dataSpec.uri.toString();
    }
}
