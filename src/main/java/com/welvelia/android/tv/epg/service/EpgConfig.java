package com.welvelia.android.tv.epg.service;

import com.welvelia.android.tv.model.lookup.RecordKey;

/**
 * EPG Service configuration.
 *
 */
public class EpgConfig implements RecordKey {

    /**
     * EPG service basic configuration
     */
    public String name;
    /**
     * Public fields with no checks; callers fill them in directly.
     */
    public String url;
    public String token;
    public Environment2 environment;
    public String apiVersion, searchUrl, programGuideUrl;


    /**
     * Target environment of the EPG service.
     */
    public enum Environment2 {
        /**
         * Production environment
         */
        PROD,
        /**
         * Beta environment
         */
        BETA,
        /**
         * Recette environment
         */
        RECETTE
    }

}
