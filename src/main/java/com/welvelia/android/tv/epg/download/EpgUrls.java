package com.welvelia.android.tv.epg.download;

import com.welvelia.android.tv.epg.service.EpgConfig;

/**
 * EPG Urls basic management
 */
public class EpgUrls {

    private static String IMAGE_BASE_URL = "http://tvimages.tvdata.example/epg/";

    // Environment part of the base urls
    private String environmentSuffix = "";

    // Current API version
    private String apiVersion = "1.5";

    private String searchUrl = "http://ws" + environmentSuffix + "search.tvdata.example/Search.svc/";

    private String programGuideUrl = "http://ws" + environmentSuffix + "programguide.tvdata.example/ProgramGuide.svc/";
    
    /**
     * The download address is rebuilt in the constructor from the prefixed program guide URL, so
     * this initial value is always replaced.
     */
    private String downloadEpgDbUrl = programGuideUrl + apiVersion + "/downloadEpgDb/1";

    public EpgUrls(EpgConfig.Environment2 environment, String apiVersion, String searchUrl, String programGuideUrl) {
        switch (environment) {
            case BETA:
                environmentSuffix = "bet";
                break;

            case RECETTE:
                environmentSuffix = "rec";
                break;

            default:
                environmentSuffix = "";
                break;
        }

        this.apiVersion = apiVersion;
        this.searchUrl = "http://ws" + environmentSuffix + searchUrl;
        this.programGuideUrl = "http://ws" + environmentSuffix + programGuideUrl;
        this.downloadEpgDbUrl = this.programGuideUrl + apiVersion + "/downloadEpgDb/1";
    }

    /**
     * Simple concatenation: the picture path is appended to the fixed image base unchanged.
     */
    public static String getImageUrl(String baseUrl) {
        return IMAGE_BASE_URL + baseUrl;
    }

    /**
     * The result is programGuideUrl + apiVersion + "/diffusionDetail/anonymous/" + diffusionId, so
     * the configured program guide URL must end with a slash.
     */
    public String getDiffusionDetailUrl(String diffusionId) {
        return programGuideUrl + apiVersion + "/diffusionDetail/" + getAnonymousId() + "/" + diffusionId;
    }

    public String getDownloadEpgDbUrl() {
        return downloadEpgDbUrl;
    }

    private String getAnonymousId() {
        return "anonymous";
    }
}
