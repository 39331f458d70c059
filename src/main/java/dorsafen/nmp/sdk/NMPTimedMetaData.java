package dorsafen.nmp.sdk;

/**
 * Timed metadata (ID3) of the stream: its bytes and the presentation time they belong to.
 */
public class NMPTimedMetaData {

    private final byte[] mData;
    private final long mPts;

    public NMPTimedMetaData(byte[] data, long pts) {
        mData = data;
        mPts = pts;
    }

    public byte[] getData() {
        return mData;
    }

    public long getPts() {
        return mPts;
    }
}
