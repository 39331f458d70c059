// Stand-in for a watch paired with this phone (a device, not served here): while paired it is the connected node
// the Wearable API reports, it keeps the data items the phone puts for it, and the data items it puts itself are
// handed by the wearable network to the phone's listener service, which is started with a DATA_CHANGED intent
// naming the item.
package com.google.android.gms.wearable;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PairedWatch implements Node {

    public static final String ACTION_DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";

    private static PairedWatch paired;

    /** The data items the phone put while this watch was paired, in order. */
    public final List<PutDataRequest> received = Collections.synchronizedList(new ArrayList<PutDataRequest>());
    private final Map<Uri, PutDataRequest> sent = new HashMap<>();

    private PairedWatch() {
    }

    public static synchronized PairedWatch pair() {
        if (paired == null) {
            paired = new PairedWatch();
        }
        return paired;
    }

    public static synchronized void unpair() {
        paired = null;
    }

    static synchronized PairedWatch paired() {
        return paired;
    }

    /** The watch puts a data item at this path; the intent that starts the phone's listener service for it. */
    public synchronized Intent put(String path, DataMap map) {
        PutDataRequest item = new PutDataRequest(path, map);
        sent.put(item.getUri(), item);
        return new Intent(ACTION_DATA_CHANGED, item.getUri());
    }

    synchronized PutDataRequest item(Uri uri) {
        return sent.get(uri);
    }

    /** The map of the last data item the phone put at this path, or null. */
    public DataMap last(String path) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (path.equals(received.get(i).getUri().getPath())) {
                    return received.get(i).dataMap;
                }
            }
        }
        return null;
    }
}
