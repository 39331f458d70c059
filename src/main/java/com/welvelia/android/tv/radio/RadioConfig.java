package com.welvelia.android.tv.radio;

import com.welvelia.android.tv.service.AppContext;

/**
 * RadioConfig
 * <p/>
 * Configuration (runtime) for radios
 */
public class RadioConfig {
    /**
     * Set by the RadioServiceImpl constructor and read when building the plist and icon URLs.
     */
    public static AppContext.ProviderInfo settings;
}
