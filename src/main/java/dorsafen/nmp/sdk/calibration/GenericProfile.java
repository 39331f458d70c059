package dorsafen.nmp.sdk.calibration;

/**
 * One "Generic" entry of the calibration profiles: the highest bitrate for a CPU of so many
 * cores, with or without NEON, at a given frequency.
 */
public class GenericProfile {
    public int CPUCores;
    public int CPUNeon;
    public int CPUFreq;
    public int MaxBitrate;
}
