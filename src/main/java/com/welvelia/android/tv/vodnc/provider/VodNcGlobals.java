/*
 * Static account profile and asset info, set by each VodNcRepository constructor.
 */
package com.welvelia.android.tv.vodnc.provider;

import com.welvelia.android.tv.service.AppContext;

public class VodNcGlobals {

    public static AppContext.AccountProfile clientConfig;

    public static AppContext.AssetInfo userConfig;
}
