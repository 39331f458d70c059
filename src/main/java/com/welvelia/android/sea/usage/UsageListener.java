package com.welvelia.android.sea.usage;

import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.sea.common.InitCallback;

/** This interface defines the callback for application usage reports.
 */
public interface UsageListener extends InitCallback
{
    /** Report an application usage with the given AppId and token. */
    void report(HttpClient httpClient, String appId, String token);
}
