package com.welvelia.android.tv.root.data.source;

import android.os.AsyncTask;

import com.welvelia.android.tv.model.vodnc.VodNCItem;

/**
 * VOD NC item source
 *
 * Loads a VOD NC item by id
 */
public interface VodNcItemSource {

    AsyncTask loadItem(String id, VodNcItemCallback callback);

    /**
     * This callback has no error method. Callers hear back only through onItem or onEmpty.
     */
    interface VodNcItemCallback {
        void onItem(VodNCItem item);
        void onEmpty();
    }
}
