// Stand-in for Google Play services' wearable PutDataRequest (not served here): a data item to put, with its map.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest implements DataItem {

    final Uri uri;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        uri = new Uri.Builder().scheme("wear").authority("local").path(path).build();
        this.dataMap = dataMap;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
