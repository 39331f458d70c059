package com.welvelia.android.util2;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Utility functions to handle urls.
 * 
 */
public class UrlUtils {

    private static final String TAG = UrlUtils.class.getSimpleName();

    /**
     * Resolve an url relatively to a given entrypoint.
     * 
     * 
     * @param entrypoint
     *            the api end point
     * @param url
     *            the url to resolve
     * @return the resolved url, or the url value itself if the entrypoint is empty or invalid
     */
    public static String resolve(final String entrypoint, final String url) {

        // A null or empty entrypoint, or one that fails to parse, returns url unchanged.
        String resolvedUrl = url;

        if (!TextUtils.isEmpty(entrypoint)) {
            try {
                URI base = new URI(entrypoint);
                resolvedUrl = base.resolve(url).toString();
            }
            catch (URISyntaxException | IllegalArgumentException | NullPointerException e) {
                // Invalid entry point or url
            }
        }

        return resolvedUrl;
    }
}
