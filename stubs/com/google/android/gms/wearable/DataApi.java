// Stand-in for Google Play services' wearable DataApi (not served here).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DataApi {

    interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);
}
