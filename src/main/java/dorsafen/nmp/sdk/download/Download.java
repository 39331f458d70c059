package dorsafen.nmp.sdk.download;

/**
 * One download known to the DownloadManager: its id, source and local URIs, state, failure reason,
 * timings and the asset being fetched. Listeners receive copies, so the manager's own object is
 * never handed out.
 */
public class Download {

    String mUUID;
    String mURI;
    String mLocalURI;
    DownloadState mState = DownloadState.STATE_PREPARING;
    DownloadError mReason = DownloadError.ERROR_UNKNOWN;
    int mStartTime;
    int mTimeElapsed;
    int mTimeRemaining;
    int mBitrateEstimate;
    Asset mAsset = new Asset();
    /** A source URI naming an MP4 or MOV file is fetched in chunks instead of as a playlist. */
    boolean mIsmp4;
    String mPrivateMetadata;

    public Download(String uuid, String uri) {
        mUUID = uuid;
        mURI = uri;
        mIsmp4 = Parser.isMp4Url(uri);
    }

    public Download(Download d) {
        mUUID = d.mUUID;
        mURI = d.mURI;
        mLocalURI = d.mLocalURI;
        mState = d.mState;
        mReason = d.mReason;
        mStartTime = d.mStartTime;
        mTimeElapsed = d.mTimeElapsed;
        mTimeRemaining = d.mTimeRemaining;
        mBitrateEstimate = d.mBitrateEstimate;
        mAsset = new Asset(d.mAsset);
        mIsmp4 = d.mIsmp4;
        mPrivateMetadata = d.mPrivateMetadata;
    }

    public String getUUID() {
        return mUUID;
    }

    public String getURI() {
        return mURI;
    }

    /** file:// URI of the local playlist (or file) once the download is prepared. */
    public String getlocalURI() {
        return mLocalURI;
    }

    public DownloadState getState() {
        return mState;
    }

    public DownloadError getReason() {
        return mReason;
    }

    public int getStartTime() {
        return mStartTime;
    }

    public int getTimeElapsed() {
        return mTimeElapsed;
    }

    public int getTimeRemaining() {
        return mTimeRemaining;
    }

    public int getBitrateEstimate() {
        return mBitrateEstimate;
    }

    public Asset getAsset() {
        return mAsset;
    }
}
