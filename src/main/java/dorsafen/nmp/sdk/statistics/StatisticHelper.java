package dorsafen.nmp.sdk.statistics;

/**
 * Clears the statistics kept from the last stream when the player is reset or released.
 */
public class StatisticHelper {

    public static void dataClear() {
        NetworkStatistics.resetHttpError();
        NetworkStatistics.AdaptiveStreaming.mCurBitrate = 0;
        NetworkStatistics.AdaptiveStreaming.mAvailableBitrates = null;
        PlaybackStatistics.streamBitrateChanged(0);
    }
}
