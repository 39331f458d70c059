package com.welvelia.android.util.storage;

/**
 * <h1>StorageListener</h1>
 *
 * Listen to updates of a storage device
 */
public interface StorageListener {

    /**
     * Called when external storage becomes available
     */
    void onExternalStorageAvailable();

    /**
     * Called when external storage becomes unavailable
     */
    void onExternalStorageUnavailable();
}
