package dorsafen.nmp.sdk.download;

import android.content.Context;

/**
 * NMP SDK's Download Manager enables you to programmatically request
 * downloads and check the status of downloads.
 * A Download represents a file being downloaded.
 */
public class DownloadManager {
    /**
     * The tag for Log
     */
    public static final String TAG = "DownloadManager";
    
    /**
     * Every public method forwards straight to this object and adds no argument checks of its own.
     */
    private DownloadManagerImp mDManager = null;

    public DownloadManager(Context context) {
        // Each DownloadManager creates its own DownloadManagerImp; nothing here shares one between
        // instances.
        mDManager = new DownloadManagerImp(context);
    }
    /**
     * Register a IDownloadListener for Download status change.
     * @param dListener The listener which will be added
     * @return true if the listener was registered, false otherwise
     */
    public boolean registerDownloadStateListener(IDownloadListener dListener) {
        return mDManager.registerDownloadStateListener(dListener);
    }
    
    /**
     * Unregister a IDownloadListener for Download status change.
     * @param dListener The listener which will be removed.
     * @return true if this listener is successfully unregistered, false otherwise
     */
    public boolean unregisterDownloadStateListener(IDownloadListener dListener) {
        return mDManager.unregisterDownloadStateListener(dListener);
    }
    
    /**
     * Sets base storage path on the users device.
     * @param path Storage path.
     * @return true for success, false otherwise.
     */
    public boolean setStorage(String path) {
        return mDManager.setStorage(path);
    }
    
    /**
     * Gets base storage path on the users device.
     * @return the storage path
     */
    public String getStorage() {
        return mDManager.getStorage();
    }
    
    /**
     * Registers a Download. An id will be created to represent the download.
     * @param path Path to download content manifest.
     * @return an id that if not null, internally represent this content.
     */
    public String registerDownload(String path) {
        // The id returned here is the value the other methods take as uid or uuid.
        return mDManager.registerDownload(path);
    }
    
    /**
     * Get informations of all download in db
     * @return an array of Download objects
     */
    public Download[] getDownloads() {
        return mDManager.getDownloads();
    }
    
    /**
     * Get information of one download in db
     * @param uid The ID of the Download to return
     * @return The Download object
     */
    public Download getDownloadByUUID(String uid) {
        // Same id as returned by registerDownload; whatever the implementation returns, null
        // included, is passed back unchanged.
        return mDManager.getDownloadByUUID(uid);
    }
    /**
     * Get information of all download in db by PRM ContentID
     * @param contentID The contentID of the Download to return
     * @return the downloads array
     */
    public Download[] getDownloadByContentId(String contentID) {
        // Returns an array because several downloads can share one PRM content ID.
        return mDManager.getDownloadByContentId(contentID);
    }
    
    /**
     * Remove download registry from DB.
     * @param uid RequestID of download which will be removed
     * @return true for successfully removed
     */
    public boolean removeDownload(String uid) {
        return mDManager.removeDownload(uid);
    }
    
    /**
     * Start a download
     * @param uid The download to be started.
     * @param bitrate Requested bitrate
     * @return true if the start request succeeded
     */
    public boolean startDownload(String uid, int bitrate) {
        // bitrate is passed through unchanged; this class does not check it against the asset's
        // media bitrates.
        return mDManager.startDownload(uid, bitrate);
    }
    
    /**
     * Pause a download.
     * @param uuid Download to be paused.
     * @return true if the pause request succeeded
     */
    public boolean pauseDownload(String uuid) {
        return mDManager.pauseDownload(uuid);
    }
    
    /**
     * Resume the download from last pause point.
     * @param uuid The download to be resumed.
     * @return true if the resume request succeeded
     */
    public boolean resumeDownload(String uuid) {
        return mDManager.resumeDownload(uuid);
    }
    
    /**
     * Sets private metadata of the download.
     * @param uuid Download id
     * @param metadata User defined private data
     */
    public void setPrivateMetadata(String uuid, String metadata) {
        // Returns nothing, so a failed update cannot be reported to the caller through this
        // method.
        mDManager.setPrivateMetadata(uuid, metadata);
    }
    
    /**
     * Retrieves the private metadata associated with a specific download.
     * @param uuid Download id
     * @return private user defined metadata
     */
    public String getPrivateMetadata(String uuid) {
        return mDManager.getPrivateMetadata(uuid);
    }
}
