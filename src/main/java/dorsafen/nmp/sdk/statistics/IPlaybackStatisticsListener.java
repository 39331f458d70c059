package dorsafen.nmp.sdk.statistics;

/**
 * Registered with PlaybackStatistics.setPlaybackListener() to hear of stream bitrate changes.
 */
public interface IPlaybackStatisticsListener {
    void streamBitrateChanged();
}
