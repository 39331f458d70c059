// Stand-in for Google Play services' wearable DataItem (not served here): a data item at a path of a node.
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();
}
