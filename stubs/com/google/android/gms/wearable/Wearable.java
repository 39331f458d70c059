// Stand-in for Google Play services' Wearable API (not served here): the connected node is the stand-in watch when
// one is paired (PairedWatch), else none; a data item put while the client is connected is taken, and the paired
// watch gets it.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

public final class Wearable {

    public static final Api<Void> API = new Api<>("Wearable.API");

    public static final DataApi DataApi = new DataApi() {
        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, final PutDataRequest request) {
            final Status status = client.isConnected() ? Status.RESULT_SUCCESS : new Status(17);
            PairedWatch watch = PairedWatch.paired();
            if (status.isSuccess() && watch != null) {
                watch.received.add(request);
            }
            return new PendingResult<DataItemResult>(new DataItemResult() {
                @Override
                public DataItem getDataItem() {
                    return status.isSuccess() ? request : null;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }
    };

    public static final NodeApi NodeApi = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    PairedWatch watch = PairedWatch.paired();
                    return watch == null ? Collections.<Node>emptyList() : Collections.<Node>singletonList(watch);
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }
    };

    private Wearable() {
    }
}
