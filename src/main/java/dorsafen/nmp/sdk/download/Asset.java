/*
 * Holds the metadata of one downloadable asset: its PRM content ID and syntax, per-media
 * information, total duration and segment count. It also keeps package-visible bookkeeping: the
 * database row ID, the media playlists and the current media index. Public code reads it only
 * through the final getters. The copy constructor gives the copy its own MediaInfo objects and
 * leaves the bookkeeping lists unset.
 */
package dorsafen.nmp.sdk.download;

import java.util.ArrayList;

/**
 * Information about an asset to be downloaded.
 */
public class Asset {

    /**
     * PRM content Id
     * Protected content have contentID != null. 
     */
    String mContentID;
    /**
     * Dorsafen PRM-X syntax of this asset 
     */
    String mPRMSynatx;
    /**
     * May be null, which both the copy constructor and toString check before iterating.
     */
    MediaInfo[] mMediasInfo; 
    /**
     * Total duration of this asset
     */
    int mDuration;
    /**
     * Total number of segments in this asset. 
     */
    int mNumbersOfSegments;
    // internal usage which may be not necessary to be visible
    int mIDInDBTable;
    /**
     * The copy constructor does not copy this list, so a copy always starts with null here.
     */
    ArrayList<Playlist.MediaTrack> mMediaPlaylists;
    int mCurMediaIndex;
    
    public Asset () {
        mContentID = null;
        mPRMSynatx = null;
        mMediasInfo = null;
        mDuration = 0;
        mNumbersOfSegments = 0;
        // SQLite AUTOINCREMENT keys start at 1, so -1 can never match a stored row.
        mIDInDBTable = -1;
        mMediaPlaylists = null;
        mCurMediaIndex = 0;
    }
    
    /**
     * Every field is reset first, then the scalar fields are copied. mMediaPlaylists stays null
     * and mCurMediaIndex stays 0. Each MediaInfo element is rebuilt with its own copy constructor,
     * and a null source array stays null.
     */
    public Asset(Asset a) {
        mContentID = null;
        mPRMSynatx = null;
        mMediasInfo = null;
        mDuration = 0;
        mNumbersOfSegments = 0;
        mIDInDBTable = -1;
        mMediaPlaylists = null;
        mCurMediaIndex = 0;

        mContentID = a.mContentID;
        mPRMSynatx = a.mPRMSynatx;
        mDuration = a.mDuration;
        mNumbersOfSegments = a.mNumbersOfSegments;
        mIDInDBTable = a.mIDInDBTable;
        
        if (a.mMediasInfo != null) {
            mMediasInfo = new MediaInfo[a.mMediasInfo.length];
            for(int i = 0; i < a.mMediasInfo.length; i++) {
                mMediasInfo[i] = new MediaInfo(a.mMediasInfo[i]);
            }
        }
    }
    
    public final boolean isProtected() {
        // Both null and an empty content ID count as unprotected.
        return (mContentID != null && !mContentID.isEmpty());
    }
    
    public final String getPRMContentID() {
        return mContentID;
    }

    public final String getPRMSyntax() {
        return mPRMSynatx;
    }

    public final MediaInfo[] getMediaInfo() {
        return mMediasInfo;
    }

    public final int getDuration() {
        return mDuration;
    }

    public final int getNumberOfSegments() {
        return mNumbersOfSegments;
    }
    
    @Override
    public final String toString() {
        String ret = "Asset: "
                     +"contentID: "+ mContentID
                     +"\nprmSynatx: "+ mPRMSynatx
                     +"\nduration: "+ mDuration
                     +"\nnumbersOfSegments: "+ mNumbersOfSegments
                     ;
        // The bracketed media section is omitted entirely when there is no media info.
        if (mMediasInfo != null && mMediasInfo.length > 0)
        {
            ret += "[";
            for (int i = 0; i < mMediasInfo.length; i++) {
                ret += "Media " + i + " info: " + mMediasInfo[i].toString() +"\n";
            }
            ret += "]";
        }
        return ret;
    }
}
