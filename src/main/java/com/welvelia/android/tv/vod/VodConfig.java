package com.welvelia.android.tv.vod;

import com.welvelia.android.tv.service.AppContext;

/**
 * Factorise toutes les configurations requises pour la communication avec les API VOD / NC
 */
public class VodConfig {

    /**
     * Config du projet relative aux endpoint
     */
    public static AppContext.AccountProfile endpoints;

    /**
     * Config du projet relative au catalog
     */
    public static AppContext.AssetInfo catalogConfig;
}
