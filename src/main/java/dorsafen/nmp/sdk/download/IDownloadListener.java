package dorsafen.nmp.sdk.download;

/**
 * Receives the DownloadManager's events, on the thread that created the manager.
 */
public interface IDownloadListener {

    void onDownloadAdded(Download download);

    void onDownloadStateChange(Download download);

    void onDownloadProgress(Download download);

    void onDownloadRemoved(String uuid);
}
