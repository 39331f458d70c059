// Stand-in for Google Play services' wearable DataMapItem (not served here): the DataMap of a data item.
package com.google.android.gms.wearable;

public class DataMapItem {

    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item instanceof PutDataRequest ? ((PutDataRequest) item).dataMap : new DataMap());
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
