// Stand-in for ExoPlayer r1.x's ManifestFetcher: singleLoad reads the manifest through the data source on the given
// looper's thread, parses it, keeps it (getManifest) or keeps the error (maybeThrowError), then calls back.
package com.google.android.exoplayer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ManifestFetcher<T> {

    /** Turns the bytes read from the manifest URL into a manifest. */
    public interface Parser<T> {
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final UriDataSource uriDataSource;
    private final Parser<T> parser;
    private volatile T manifest;
    private volatile IOException error;
    private volatile long manifestLoadCompleteTimestamp;

    public ManifestFetcher(String manifestUri, UriDataSource uriDataSource, Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.uriDataSource = uriDataSource;
        this.parser = parser;
    }

    public T getManifest() {
        return manifest;
    }

    public long getManifestLoadCompleteTimestamp() {
        return manifestLoadCompleteTimestamp;
    }

    public void maybeThrowError() throws IOException {
        if (error != null) {
            throw error;
        }
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        new Handler(callbackLooper).post(new Runnable() {
            @Override
            public void run() {
                T loaded;
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try {
                        uriDataSource.open(new DataSpec(Uri.parse(manifestUri)));
                        byte[] buffer = new byte[4096];
                        for (int read; (read = uriDataSource.read(buffer, 0, buffer.length)) != -1; ) {
                            bytes.write(buffer, 0, read);
                        }
                    } finally {
                        uriDataSource.close();
                    }
                    loaded = parser.parse(manifestUri, new ByteArrayInputStream(bytes.toByteArray()));
                } catch (IOException | RuntimeException e) {
                    error = e instanceof IOException ? (IOException) e : new IOException(e);
                    callback.onSingleManifestError(error);
                    return;
                }
                manifest = loaded;
                error = null;
                manifestLoadCompleteTimestamp = SystemClock.elapsedRealtime();
                callback.onSingleManifest(loaded);
            }
        });
    }
}
