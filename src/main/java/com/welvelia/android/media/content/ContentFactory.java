/*
 * Builds the content object for the requested streaming type and prepares it before handing it
 * back. Callers therefore get content whose tracks are already loaded, or a ContentException. A
 * missing user agent is replaced by a library-style default that includes the device's Android
 * release.
 */
package com.welvelia.android.media.content;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.welvelia.android.player.DataSourceProvider;
import com.welvelia.android.player.dash.DashContent;
import com.welvelia.android.hls.HlsContent;
import com.welvelia.android.f.a.http.HttpMp3Content;
import com.welvelia.android.f.playback.DefaultContent;
import com.welvelia.android.f.a.smoothstreaming.SmoothStreamingContent;

/**
 * Factory to provide content
 */
public class ContentFactory {

    /**
     * On a device reporting release 4.1.2 this yields "ExoPlayerLib/1.5.5 (Linux;Android 4.1.2)".
     */
    private static String getUserAgent() {
        StringBuilder ua = new StringBuilder(128);
        ua.append("ExoPlayerLib/1.5.5");
        ua.append(" (").append("Linux").append(";");
        ua.append("Android").append(" ");
        ua.append(Build.VERSION.RELEASE).append(")");
        return ua.toString();
    }

    public static Content create(
            Context androidContext,
            Content.ContentType contentType,
            String contentId,
            Uri contentUri,
            String userAgent,
            DataSourceProvider dataSourceProvider) throws Content.ContentException {
        // Passes an empty cache key to the full overload.
        return create(androidContext, "", contentType, contentId, contentUri, userAgent, dataSourceProvider);
    }

    public static Content create(
            Context androidContext,
            String cacheKey,
            Content.ContentType contentType,
            String contentId,
            Uri contentUri,
            String userAgent,
            DataSourceProvider dataSourceProvider) throws Content.ContentException {

        // Only null is replaced; an empty string is passed through as given.
        if (null == userAgent) {
            userAgent = getUserAgent();
        }

        BaseContent result;
        // Each content type maps to one subclass with the same constructor arguments. The enum
        // value DEFAULT has its own subclass and does not reach the throwing default branch.
        switch (contentType) {
            case HLS:
                result = new HlsContent(androidContext, cacheKey, contentId, dataSourceProvider.getDataSourceFactory(), contentUri, userAgent);
                break;
            case DASH:
                result = new DashContent(androidContext, cacheKey, contentId, dataSourceProvider.getDataSourceFactory(), contentUri, userAgent);
                break;
            case SS:
                result = new SmoothStreamingContent(androidContext, cacheKey, contentId, dataSourceProvider.getDataSourceFactory(), contentUri, userAgent);
                break;
            case MP3:
                result = new HttpMp3Content(androidContext, cacheKey, contentId, dataSourceProvider.getDataSourceFactory(), contentUri, userAgent);
                break;
            case DEFAULT:
                result = new DefaultContent(androidContext, cacheKey, contentId, dataSourceProvider.getDataSourceFactory(), contentUri, userAgent);
                break;
            default:
                throw new Content.ContentException("Unsupported content type: " + contentType);
        }

        // prepare runs before returning, so load failures surface from create itself.
        result.prepare();
        return result;
    }
}
