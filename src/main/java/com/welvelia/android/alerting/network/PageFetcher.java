/*
 * Downloads a web page as raw text over HTTP and returns null on any failure. fetchPage builds a
 * PageService proxy from a Retrofit instance that getRetrofit creates lazily and caches per
 * PageFetcher. The request is sent synchronously with the device's default WebView user agent.
 * TextConverterFactory turns the response body into a String.
 */
package com.welvelia.android.alerting.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import com.welvelia.android.alerting.network.converter.TextConverterFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;

public class PageFetcher {

    private static final Logger LOG = LoggerFactory.getLogger(PageFetcher.class);
    /**
     * Shared by all instances; when non-null, getRetrofit uses this client instead of building a
     * fresh OkHttpClient.
     */
    private static OkHttpClient httpClient = null;
    protected final Context context;
    protected Retrofit retrofit = null;

    /**
     * Public constructor
     * @param context android context
     */
    public PageFetcher(final Context context) {
        this.context = context;
    }

    /**
     * @return the retrofit
     */
    private Retrofit getRetrofit() {
        // Built on first use only, so repeated fetchPage calls on one instance reuse the same
        // Retrofit.
        if (retrofit == null) {
            final OkHttpClient client;
            if (httpClient != null) {
                client = httpClient;
            } else {
                client = new OkHttpClient.Builder().build();
            }
            // Retrofit requires a base URL, but the @Url parameter in PageService supplies an
            // absolute URL that takes its place.
            retrofit = new Retrofit.Builder()
                    .baseUrl("http://www.operator.example/")
                    .addConverterFactory(new TextConverterFactory())
                    .client(client)
                    .build();
        }
        return retrofit;
    }

    /**
     * Fetch the specified page.
     * @param url target url
     * @return page fetched or <code>null</code> if no data could be found
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public String fetchPage(final String url) {
        String result = null;
        final PageService service = getRetrofit().create(PageService.class);
        try {
            // execute() blocks until the response arrives, so callers must not be on the main
            // thread; getDefaultUserAgent needs API 17, hence @TargetApi.
            final Response<String> response = service.fetch(url, WebSettings.getDefaultUserAgent(context)).execute();
            // Non-2xx status codes leave result null, the same as a network IOException.
            if (response.isSuccessful()) {
                result = response.body();
            }
        } catch (final IOException ignore) {
            result = null;
        }
        return result;
    }

    /**
     * Retrofit service
     */
    public interface PageService {

        @GET
        Call<String> fetch(@Url final String url, @Header("User-Agent") final String agent);
    }
}
