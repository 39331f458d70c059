/*
 * Holds process-wide environment and session info, set by DeviceServiceImpl's constructor.
 */
package com.welvelia.android.tv.devices;

import com.welvelia.android.tv.service.AppContext;

public class ServiceConfig {
    public static AppContext.ContentInfo environment;
    public static AppContext.AssetInfo userSession;
}
