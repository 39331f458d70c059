/*
 * Serves media reads from the download store. open fetches the requested URI into a stored file if
 * needed, then reopens that local file through a DefaultUriDataSource with the caller's position
 * and length, and read and close forward to it. A failure on the local file during open, read or
 * close removes the stored entry for the URI before it is rethrown as HttpDataSourceException.
 * Request properties and response headers go to the upstream HTTP source. Calls follow the order
 * open, read, close; dataSpec is held from open until close clears it.
 */
package com.welvelia.android.download.index;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.util.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * BaseDownloadDataSource.
 *
 */
public final class BaseDownloadDataSource implements HttpDataSource {

    /**
     * Logging tag
     */
    private static final String CLS_NAME = "BaseDownloadDataSource";

    /**
     * Handles both the network fetch done by the store (through upstream) and the reads of the
     * local file URI.
     */
    private final UriDataSource cacheSource;
    private final DownloadStore cache;
    private final HttpDataSource upstream;

    private DataSpec dataSpec;

    public BaseDownloadDataSource(Context context, DownloadStore cache, TransferListener listener, HttpDataSource upstream) {

        this.cache = cache;
        this.upstream = upstream;

        // A null listener is allowed; it only produces a warning.
        if (listener == null && LogFilter.isLoggable(CLS_NAME)) {
            AppLogger.warn(CLS_NAME, "Warning :  " + TransferListener.class.getSimpleName() + " is null");
        }

        cacheSource = new DefaultUriDataSource(context, listener, upstream);
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {

        this.dataSpec = dataSpec;

        // get the stored file or download it
        final File file;
        try {
            // The store is given cacheSource to fetch the URI when it has no file for it.
            file = cache.getOrDownload(dataSpec.uri, cacheSource);

            if (LogFilter.isLoggable(CLS_NAME)) {
                AppLogger.verbose(CLS_NAME, "open(" + dataSpec.uri + ") - opening file to read: " + file + ", size: " + (file.length() >> 10) + " KB");
            }

        } catch (IOException e) {

            if (LogFilter.isVerbose()) AppLogger.warn(CLS_NAME, "open(" + dataSpec.uri + ") - Error on getOrDownloadUri(" + dataSpec.uri + ")", e);
            throw new HttpDataSourceException(e, dataSpec);
        }

        // create new data specification
        try {

            // Only the URI is swapped for the local file. Offsets, length, key and flags are kept,
            // so a range request maps onto the same range of the stored file.
            final DataSpec dataSource = new DataSpec(
                    Uri.fromFile(file),
                    dataSpec.absoluteStreamPosition,
                    dataSpec.position,
                    dataSpec.length,
                    dataSpec.key,
                    dataSpec.flags);

            // Returns the length that the file source reports for the requested range.
            final long result = cacheSource.open(dataSource);
            if (LogFilter.isLoggable(CLS_NAME)) {
                AppLogger.verbose(CLS_NAME, "open(" + dataSpec.uri + ") - Open datasource : " + (result >> 10) + " KB");
            }

            return result;

        } catch (IOException e) {

            if (LogFilter.isVerbose()) AppLogger.warn(CLS_NAME, "open(" + dataSpec.uri + ") - Error while opening file data source", e);

            // remove file
            cache.removeDownload(dataSpec.uri);

            // raise exception
            throw new HttpDataSourceException(e, dataSpec);
        }

    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {

        try {
            // Reads come only from the local file opened in open, so open must have succeeded
            // first.
            return cacheSource.read(buffer, offset, readLength);
        } catch (IOException e) {

            if (LogFilter.isVerbose()) AppLogger.warn(CLS_NAME, "read: error while reading from data source, URI: " + dataSpec.uri, e);

            // remove file
            cache.removeDownload(dataSpec.uri);

            // raise exception
            throw new HttpDataSourceException(e, dataSpec);
        }
    }

    @Override
    public void close() throws HttpDataSourceException {

        try {
            cacheSource.close();
        } catch (IOException e) {

            if (LogFilter.isVerbose()) AppLogger.warn(CLS_NAME, "close: error while closing data source, URI: " + dataSpec.uri, e);

            // remove file
            cache.removeDownload(dataSpec.uri);

            // raise exception
            throw new HttpDataSourceException(e, dataSpec);
        }
        finally {
            // Cleared even when closing fails, so a later open starts fresh.
            dataSpec = null;
        }
    }

    @Override
    public String getUri() {
        // Valid only between open and close; at other times dataSpec is null.
        return dataSpec.uri.toString();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // Headers come from upstream even though the bytes were read from the local file.
        return upstream.getResponseHeaders();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        upstream.setRequestProperty(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        upstream.clearRequestProperty(name);
    }

    @Override
    public void clearAllRequestProperties() {
        upstream.clearAllRequestProperties();
    }
    
}
