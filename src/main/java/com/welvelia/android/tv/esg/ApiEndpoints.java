package com.welvelia.android.tv.esg;

import com.welvelia.android.tv.model.lookup.RecordKey;

/**
 * The URLs and versions of the guide, channel and replay web services. Public fields, filled in
 * directly.
 */
public class ApiEndpoints implements RecordKey {

    /** Base URL of the channel service */
    public String baseUrl;

    /** Base URLs of the two guide services */
    public String primaryUrl;
    public String secondaryUrl;

    public String replayEndpoint;

    public String detailUrl;

    /** Prefix of the relative image paths of the guide */
    public String imageBaseUrl;

    /** Where the guide database is downloaded from */
    public String epgDbUrl;

    public String gaiaUrl;
    public String gaiaVersion;
    public String versionString;
    public String searchUrl;
    public String programGuideUrl;
}
