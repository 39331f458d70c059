package dorsafen.nmp.sdk.download;

/**
 * One media segment of a playlist: its duration in seconds, absolute source URI, local file name and,
 * for #EXT-X-BYTERANGE segments, the length and offset of its bytes in the source file.
 */
public class Segment {

    int mDuration;
    long mLength;
    long mOffset;
    boolean mIsByterange;
    String mAbsoluteURI;
    String mFileName;

    public Segment() {
    }

    public Segment(int duration) {
        mDuration = duration;
    }

    public Segment(int duration, String uri, String name) {
        mDuration = duration;
        mAbsoluteURI = uri;
        mFileName = name;
    }
}
