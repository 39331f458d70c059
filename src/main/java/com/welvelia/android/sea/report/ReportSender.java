/*
 * Adds to InitCallback an upload step that takes an HTTP client and returns whether it succeeded.
 */
package com.welvelia.android.sea.report;

import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.sea.common.InitCallback;

public interface ReportSender extends InitCallback {
    public boolean upload(HttpClient defaultClient);
}
