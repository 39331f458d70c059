// Stand-in for ExoPlayer r1.x's SampleHolder: one sample read from a source.
package com.google.android.exoplayer;

import java.nio.ByteBuffer;

public final class SampleHolder {
    public final CryptoInfo cryptoInfo = new CryptoInfo();
    public ByteBuffer data;
    public int size;
    public int flags;
}
