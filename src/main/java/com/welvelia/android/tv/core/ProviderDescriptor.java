package com.welvelia.android.tv.core;

import com.welvelia.android.tv.model.lookup.RecordKey;

/**
 * The application's identity towards the content provider: its id, its base URL and its service
 * keys. Public fields, filled in directly.
 */
public class ProviderDescriptor implements RecordKey {

    /** Application id */
    public String value;

    public String appBaseUrl;

    /** Id of the replay catalogue */
    public String replayCatalog;

    public String ap3Key;
    public String wbuKey;
    public String weuKey;
    public String wedKey;
    public String wiuKey;
    public String wesuKey;
    public String wsuKey;
}
