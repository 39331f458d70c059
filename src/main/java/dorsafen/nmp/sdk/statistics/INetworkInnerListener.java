package dorsafen.nmp.sdk.statistics;

/**
 * Implemented by the player: gives NetworkStatistics the current network values.
 */
public interface INetworkInnerListener {
    String getContentUrl();

    String getFinalUrl();

    String getFinalIPAddress();

    int getBytesDownloaded();

    int getDownloadBitrate();

    int getDownloadBitrateAverage();
}
