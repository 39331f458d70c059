package dorsafen.nmp.sdk.statistics;

/**
 * Implemented by the player: gives RenderingStatistics the current frame counts.
 */
public interface IRenderingInnerListener {
    int getFrameDropsPerSecond();

    int getFrameDrops();

    int getFramesPerSecond();

    int getFramesPerSecondNominal();
}
