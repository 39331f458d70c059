package com.welvelia.android.tv.model.ad;

/**
 * Describes one ad. Urls are added one at a time with addUrl and read back together as an array.
 */
public interface AdMetadata {

    /**
     * Get ad name
     */
    String getName();

    /**
     * get ad keywords
     */
    String[] getKeywords();

    /**
     * add an ad url
     */
    void addUrl(final String pUrl);

    /**
     * get the urls of the ad
     */
    String[] getUrls();

    /**
     * set the mime type of the ad
     */
    void setMimeType(final String pMimeType);

    /**
     * get the mime type of the ad
     */
    String getMimeType();
}
