package dorsafen.nmp.sdk.statistics;

/**
 * Implemented by the player: gives PlaybackStatistics the buffered duration.
 */
public interface IPlaybackInnerListener {
    int getBufferedDuration();
}
