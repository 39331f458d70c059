// Stand-in for ExoPlayer r1.x's OkHttp extension data source: reads an HTTP(S) URI (a byte range of it if asked)
// through the given OkHttp client; an answer other than 2xx throws InvalidResponseCodeException.
package com.google.android.exoplayer.ext.okhttp;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDataSource implements HttpDataSource {

    private final OkHttpClient client;
    private final String userAgent;
    private final Map<String, String> requestProperties = new HashMap<>();
    private DataSpec dataSpec;
    private Response response;
    private InputStream stream;

    /**
     * The listener is ignored in this stub, so no transfer events are reported, unlike ExoPlayer's
     * source, which tells its listener of each transfer's start, bytes and end.
     */
    public OkHttpDataSource(OkHttpClient client, String userAgent, TransferListener listener) {
        this.client = client;
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
        synchronized (requestProperties) {
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                request.header(property.getKey(), property.getValue());
            }
        }
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        if (dataSpec.position != 0 || dataSpec.length != -1) {
            request.header("Range", "bytes=" + dataSpec.position + "-"
                    + (dataSpec.length == -1 ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1)));
        }
        try {
            response = client.newCall(request.build()).execute();
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec);
        }
        if (!response.isSuccessful()) {
            int code = response.code();
            close();
            throw new InvalidResponseCodeException(code, dataSpec);
        }
        // If the server answers a ranged request with 200 and the whole body, reading starts at
        // the body's first byte here; ExoPlayer's source skips ahead to the requested position.
        stream = response.body().byteStream();
        return dataSpec.length != -1 ? dataSpec.length : response.body().contentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            return stream.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec);
        }
    }

    @Override
    public void close() {
        if (response != null) {
            response.close();
            response = null;
            stream = null;
        }
    }

    @Override
    public String getUri() {
        return response == null ? null : response.request().url().toString();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? null : response.headers().toMultimap();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        synchronized (requestProperties) {
            requestProperties.put(name, value);
        }
    }

    @Override
    public void clearRequestProperty(String name) {
        synchronized (requestProperties) {
            requestProperties.remove(name);
        }
    }

    @Override
    public void clearAllRequestProperties() {
        synchronized (requestProperties) {
            requestProperties.clear();
        }
    }
}
