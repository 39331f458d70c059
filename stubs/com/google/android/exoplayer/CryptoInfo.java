// Stand-in for ExoPlayer r1.x's CryptoInfo: how a sample is encrypted.
package com.google.android.exoplayer;

public final class CryptoInfo {
    public byte[] iv;
    public int[] numBytesOfClearData;
    public int[] numBytesOfEncryptedData;
    public int numSubSamples;
}
