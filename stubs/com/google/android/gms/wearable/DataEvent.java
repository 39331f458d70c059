// Stand-in for Google Play services' wearable DataEvent (not served here): a data item that changed or went.
package com.google.android.gms.wearable;

public interface DataEvent {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}
