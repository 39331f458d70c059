/*
 * Persists download records in a local SQLite database of four linked tables: one Download row per
 * UUID, an Asset row pointing to it, and MediaInfo and SegmentInfo rows pointing to that asset.
 * Callers construct the handler, call open() before anything else, use the insert, update, query
 * and delete methods, and call close() when done. The database work goes through one static handle
 * shared by all instances. Writes build ContentValues through the fill helpers and find rows by
 * walking UUID to DownloadID to AssetID with queryColumnID. Reads rebuild Download objects from
 * cursors one table at a time.
 */
package dorsafen.nmp.sdk.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dorsafen.nmp.sdk.NMPLog;

/**
 * The Class DownloadDBHandler.
 */
public class DownloadDBHandler {

  private static final String LOG_TAG = "DownloadDBHandler";

  /** The Constant DATABASE_VERSION. */
  private static final int DATABASE_VERSION = 1;
  /** The Constant DATABASE_NAME. */
  private static final String DATABASE_NAME = "nmpdownload.db";

  /**
   * Creates the schema the first time the database file is opened. Asset references Download, and
   * MediaInfo and SegmentInfo both reference Asset; the handler follows this chain when it looks
   * rows up or deletes them.
   */
  private class DownloadDBHelper extends SQLiteOpenHelper {

    /**
     * Passes its arguments straight to SQLiteOpenHelper; open() uses this form with the same name
     * and version as the one-argument constructor.
     */
    public DownloadDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
        int version) {
      super(context, name, factory, version);
    }

    public DownloadDBHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not yet exist, so changing
     * these statements has no effect on databases already created. The tables are created in
     * parent-to-child order.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      NMPLog.d(LOG_TAG, "Enter");
      // create table.
      db.execSQL(DownloadDB.DOWNLOAD_CREATE);
      db
          .execSQL("CREATE TABLE  Asset (AssetID INTEGER PRIMARY KEY AUTOINCREMENT,contentID TEXT,prmSyntax TEXT,duration INTEGER,numberOfSegments INTEGER,DownloadID INTEGER, FOREIGN KEY(DownloadID) REFERENCES Download(DownloadID))");
      // selected is written from a Java boolean and read back by comparing with 1, so it holds 1
      // or 0.
      db
          .execSQL("CREATE TABLE  MediaInfo (MediaInfoID INTEGER PRIMARY KEY AUTOINCREMENT,URI VARCHAR,bitrate INTEGER,selected BOOLEAN,totalSizeInBytesEstimate INTEGER,totalSizeInBytesDownloaded INTEGER,numberOfSegmentsDownloaded INTEGER,AssetID INTEGER, FOREIGN KEY(AssetID) REFERENCES Asset(AssetID))");
      // Each SegmentInfo row carries both the asset ID and the media URI, so
      // getSegmentsInfoOfMedia can pick out one rendition's segments within an asset.
      db
          .execSQL("CREATE TABLE  SegmentInfo (SegmentID INTEGER PRIMARY KEY AUTOINCREMENT,mediaURI VARCHAR NOT NULL,duration INTEGER,IsByteRange BOOLEAN,byterangeN INTEGER,byterangeO INTEGER,segmentURI VARCHAR NOT NULL,segmentName VARCHAR NOT NULL,AssetID INTEGER, FOREIGN KEY(AssetID) REFERENCES Asset(AssetID))");
      NMPLog.d(LOG_TAG, "Leave");
    }

    /**
     * Only logs the versions. Raising DATABASE_VERSION would reach this method but leave the
     * existing tables and data unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      NMPLog.d(LOG_TAG, "Enter & Leave with oldVersion: " + oldVersion + " and " + " newVersion "
          + newVersion);
    }

  }

  private DownloadDBHelper mDBHelper = null;
  private Context mContext = null;
  /**
   * Shared by every instance: open() on any instance replaces it and close() on any instance
   * closes it for all. Every database method assumes it is open.
   */
  private static SQLiteDatabase sDownloadDatabase = null;

  /** Constructor. */
  public DownloadDBHandler(Context context) {
    NMPLog.d(LOG_TAG, "Enter");
    mContext = context;
    NMPLog.d(LOG_TAG, "Leave");
  }

  /**
   * Must be called before any query or write. getWritableDatabase creates the file and runs
   * onCreate on first use, and throws when the database cannot be opened. Returning this lets
   * construction and opening be chained.
   */
  public DownloadDBHandler open() throws SQLException {
    NMPLog.d(LOG_TAG, "Enter");
    mDBHelper = new DownloadDBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
    sDownloadDatabase = mDBHelper.getWritableDatabase();
    NMPLog.d(LOG_TAG, "Leave");
    return this;
  }

  public void close() {
    NMPLog.d(LOG_TAG, "Enter");
    // Closes the shared handle, so every instance loses access until open() is called again.
    sDownloadDatabase.close();
    NMPLog.d(LOG_TAG, "Leave");
  }

  // Whether IO is usable; always true
  public boolean isIOUsable(String xID) {
    boolean bIOUsable = true;
    NMPLog.d(LOG_TAG, "Enter with ID " + xID + " & Leave with " + bIOUsable);
    return bIOUsable;
  }

  /**
   * Maps Download fields to Download columns and stores state and reason as their integer values.
   * privateMetadata is written only when xbAllValue is true. updateDownload passes false, so it
   * leaves metadata set by updatePrivateMetadata intact.
   */
  private ContentValues fillDownloadValue(Download download, boolean xbAllValue) {
    ContentValues cv = new ContentValues();
    cv.put("UUID", download.mUUID);
    cv.put("state", download.mState.getValue());
    cv.put("reason", download.mReason.getValue());
    cv.put("URI", download.mURI);
    cv.put("localURI", download.mLocalURI);
    cv.put("startTime", download.mStartTime);
    cv.put("timeElapsed", download.mTimeElapsed);
    cv.put("timeRemaining", download.mTimeRemaining);
    cv.put("bitrateEstimate", download.mBitrateEstimate);
    if (xbAllValue) {
      cv.put("privateMetadata", download.mPrivateMetadata);
    }
    return cv;
  }

  /**
   * The DownloadID foreign key is added only when xbAllValue is true. Updates pass 0 and false, so
   * they never rewrite the asset's link to its download.
   */
  private ContentValues fillAssetValue(Download download, long lDownloadID, boolean xbAllValue) {
    ContentValues cv = new ContentValues();
    if (xbAllValue) {
      cv.put("DownloadID", lDownloadID);
    }
    cv.put("contentID", download.mAsset.mContentID);
    cv.put("prmSyntax", download.mAsset.mPRMSynatx);
    cv.put("duration", download.mAsset.mDuration);
    cv.put("numberOfSegments", download.mAsset.mNumbersOfSegments);
    return cv;
  }

  /**
   * As with the asset, the AssetID link is written only on insert; updates pass 0 and false and
   * leave it untouched.
   */
  private ContentValues fillMediaValue(MediaInfo mediainfo, long lAssetID, boolean xbAllValue) {
    ContentValues cv = new ContentValues();
    if (xbAllValue) {
      cv.put("AssetID", lAssetID);
    }
    cv.put("URI", mediainfo.mURI);
    cv.put("bitrate", mediainfo.mBitrate);
    cv.put("selected", mediainfo.mSelected);
    cv.put("totalSizeInBytesEstimate", mediainfo.mTotalSizeInBytesEstimate);
    cv.put("totalSizeInBytesDownloaded", mediainfo.mTotalSizeInBytesDownloaded);
    cv.put("numberOfSegmentsDownloaded", mediainfo.mNumberOfSegmentsDownloaded);
    return cv;
  }

  /**
   * Inserts the Download row, then its Asset row with the new DownloadID, then one MediaInfo row
   * per rendition with the new AssetID, all in one transaction. SQLiteDatabase.insert returns the
   * new row ID or -1, and that value drives each branch. Returns true only when the asset row and
   * every media row were inserted.
   */
  public boolean insertDownload(Download download) {
    boolean bRet = false;
    NMPLog.d(LOG_TAG, "Enter with URI " + download.mURI);
    ContentValues downloadValue = fillDownloadValue(download, true);
    boolean bCommit = true;

    sDownloadDatabase.beginTransaction();

    try {
      long lDownloadID = sDownloadDatabase.insert("Download", null, downloadValue);

      if (lDownloadID > 0) {

        ContentValues assetValue = fillAssetValue(download, lDownloadID, true);

        long lAssetID = sDownloadDatabase.insert("Asset", null, assetValue);
        // Records the new AssetID on the in-memory asset; it is -1 when the insert failed.
        download.mAsset.mIDInDBTable = (int) lAssetID;

        if (lAssetID > 0 && download.mAsset.mMediasInfo != null) {
          boolean bMediaInserted = true;
          for (MediaInfo mediainfo : download.mAsset.mMediasInfo) {
            ContentValues mediainfoValue = fillMediaValue(mediainfo, lAssetID, true);
            if (sDownloadDatabase.insert("MediaInfo", null, mediainfoValue) == -1) {
              NMPLog.e(LOG_TAG, "insert Media Info to DB failed!");
              bMediaInserted = false;
              break;
            }
          }

          bRet = bMediaInserted;
          // A failed media insert clears bCommit, so endTransaction rolls back the Download and
          // Asset rows as well.
          bCommit = bMediaInserted;
        } else {
          // Reached when the asset insert failed or the media list is null. Only a failed insert
          // blocks the commit, and bRet stays false in both cases.
          NMPLog.e(LOG_TAG, "insert Asset to DB failed!");
          bCommit = lAssetID > 0;
        }

      } else {
        NMPLog.e(LOG_TAG, "insert Download to DB failed!");
      }

      // Without setTransactionSuccessful, endTransaction in the finally block discards every
      // insert made since beginTransaction.
      if (bCommit) {
        sDownloadDatabase.setTransactionSuccessful();
      }
    } finally {
      sDownloadDatabase.endTransaction();
    }

    NMPLog.d(LOG_TAG, "Leave");
    return bRet;
  }

  /**
   * Returns the DownloadID of the row with this UUID, or -1 when none exists.
   */
  private int queryDownloadID(String xUUID) {
    String sCol[] = {"DownloadID"};
    String sValues[] = {xUUID};
    return queryColumnID("Download", sCol, "UUID=?", sValues);
  }

  private int queryAssetID(int xiDownloadID) {
    String sCol[] = {"AssetID"};
    String sValues[] = {String.valueOf(xiDownloadID)};
    return queryColumnID("Asset", sCol, "DownloadID=?", sValues);
  }

  /**
   * Matches on asset and bitrate, so bitrate serves as a rendition's key within an asset. If two
   * renditions share a bitrate, the first row found is used.
   */
  private int queryMediaInfoID(int iAssetID, int iBitrate) {
    String sCol[] = {"MediaInfoID"};
    String sValues[] = {String.valueOf(iAssetID), String.valueOf(iBitrate)};
    return queryColumnID("MediaInfo", sCol, "AssetID=? and bitrate=?", sValues);
  }

  /**
   * In one transaction, rewrites every Download column except privateMetadata and every Asset
   * column except its link. It also rewrites each MediaInfo row found by bitrate. A missing asset
   * or media row returns false from inside the try. The finally block then ends the transaction
   * without marking it successful, so the earlier updates in it are rolled back. The row counts
   * returned by update are not checked.
   */
  public boolean updateDownload(Download download) {
    boolean bRet = false;
    NMPLog.d(LOG_TAG, "Enter");
    int lDownloadID = queryDownloadID(download.mUUID);

    // Checked before the transaction starts, so an unknown UUID returns false without touching the
    // database.
    if (lDownloadID == -1) {
      NMPLog.e(LOG_TAG, "Leave with downloadID is -1");
      return bRet;
    }

    sDownloadDatabase.beginTransaction();

    try {
      ContentValues downloadValue = fillDownloadValue(download, false);
      // The ID is an int read from the database, so it is concatenated into the where clause
      // instead of passed as a selection argument.
      sDownloadDatabase.update("Download", downloadValue, "DownloadID=" + lDownloadID, null);
      NMPLog.i(LOG_TAG, "update donwload done");

      ContentValues assetValue = fillAssetValue(download, 0, false);
      int ilAssetID = queryAssetID(lDownloadID);

      if (ilAssetID == -1) {
        NMPLog.e(LOG_TAG, "Leave with assetID is -1");
        return bRet;
      }

      sDownloadDatabase.update("Asset", assetValue, "AssetID=" + ilAssetID, null);
      NMPLog.i(LOG_TAG, "update asset done");

      if (download.mAsset.mMediasInfo != null) {
        for (MediaInfo mediainfo : download.mAsset.mMediasInfo) {
          ContentValues mediainfoValue = fillMediaValue(mediainfo, 0, false);
          int iMediaInfoID = queryMediaInfoID(ilAssetID, mediainfo.mBitrate);

          if (iMediaInfoID == -1) {
            NMPLog.e(LOG_TAG, "Leave with mediainfoID is -1");
            return bRet;
          }

          sDownloadDatabase.update("MediaInfo", mediainfoValue, "MediaInfoID=" + iMediaInfoID,
              null);
          NMPLog.i(LOG_TAG, "update mediainfo done");
        }
      }

      sDownloadDatabase.setTransactionSuccessful();

      NMPLog.d(LOG_TAG, "setTransactionSuccessful");
    } finally {
      sDownloadDatabase.endTransaction();
    }

    // Reached only when no early return or exception left the try block, so true means the
    // transaction was marked successful.
    bRet = true;
    NMPLog.d(LOG_TAG, "Leave with " + bRet);
    return bRet;
  }

  /**
   * Writes a narrower set of columns than updateDownload. The Download row gets only state and
   * reason, and the Asset row gets every column except its link. Each MediaInfo row found by
   * bitrate gets only URI and size estimate. A null media list is iterated as an empty array, so
   * then only the Download and Asset rows change. Early returns roll the transaction back as in
   * updateDownload.
   */
  public final boolean updatePreparingDownload(Download download) {
    boolean bRet = false;
    NMPLog.d(LOG_TAG, "Enter");
    int lDownloadID = queryDownloadID(download.mUUID);

    if (lDownloadID == -1) {
      NMPLog.e(LOG_TAG, "Leave with downloadID is -1");
      return bRet;
    }

    sDownloadDatabase.beginTransaction();

    try {

      // download table state and reason
      ContentValues downloadValue = new ContentValues();
      downloadValue.put("state", download.mState.getValue());
      downloadValue.put("reason", download.mReason.getValue());

      sDownloadDatabase.update("Download", downloadValue, "DownloadID=" + lDownloadID, null);
      NMPLog.d(LOG_TAG, "update donwload done");

      // asset table
      ContentValues assetValue = fillAssetValue(download, 0, false);
      int ilAssetID = queryAssetID(lDownloadID);

      if (ilAssetID == -1) {
        NMPLog.e(LOG_TAG, "Leave with assetID is -1");
        return bRet;
      }
      sDownloadDatabase.update("Asset", assetValue, "AssetID=" + ilAssetID, null);
      NMPLog.i(LOG_TAG, "update asset done");

      // mediainfo table. uri and total size estimated
      for (MediaInfo mediainfo : download.mAsset.mMediasInfo != null
          ? download.mAsset.mMediasInfo : new MediaInfo[0]) {
        ContentValues mediainfoValue = new ContentValues();
        mediainfoValue.put("URI", mediainfo.mURI);
        mediainfoValue.put("totalSizeInBytesEstimate", mediainfo.mTotalSizeInBytesEstimate);
        
        // Example: renditions with bitrates 400000, 800000 and 1200000 need three MediaInfo rows
        // with those bitrates under this asset. If the third is missing, the method returns false
        // and the first two updates are discarded with the rest.
        int iMediaInfoID = queryMediaInfoID(ilAssetID, mediainfo.mBitrate);
        if (iMediaInfoID == -1) {
          NMPLog.e(LOG_TAG, "Leave with mediainfoID is -1");
          return bRet;
        }
        sDownloadDatabase.update("MediaInfo", mediainfoValue, "MediaInfoID=" + iMediaInfoID,
            null);
      }

      sDownloadDatabase.setTransactionSuccessful();

      NMPLog.d(LOG_TAG, "setTransactionSuccessful");
    } finally {
      sDownloadDatabase.endTransaction();
    }

    bRet = true;
    NMPLog.d(LOG_TAG, "Leave with " + bRet);
    return bRet;
  }

  /**
   * Writes state, reason and timing figures to the Download row and leaves the Asset row
   * unchanged. It also updates the downloaded byte and segment counters of the first MediaInfo
   * marked selected. If no rendition is selected, only the Download row changes and the method
   * still returns true.
   */
  public final boolean updateProgressingDownload(Download download) {
    boolean bRet = false;
    NMPLog.d(LOG_TAG, "Enter");
    int lDownloadID = queryDownloadID(download.mUUID);

    if (lDownloadID == -1) {
      NMPLog.e(LOG_TAG, "Leave with downloadID is -1");
      return bRet;
    }

    sDownloadDatabase.beginTransaction();

    try {

      // download table state and reason
      ContentValues downloadValue = new ContentValues();
      downloadValue.put("state", download.mState.getValue());
      downloadValue.put("reason", download.mReason.getValue());
      downloadValue.put("startTime", download.mStartTime);

      downloadValue.put("timeElapsed", download.mTimeElapsed);
      downloadValue.put("timeRemaining", download.mTimeRemaining);
      downloadValue.put("bitrateEstimate", download.mBitrateEstimate);

      sDownloadDatabase.update("Download", downloadValue, "DownloadID=" + lDownloadID, null);
      NMPLog.i(LOG_TAG, "update donwload done");

      // mediainfo table. selected total downloaded, num of segment downloaded
      int ilAssetID = queryAssetID(lDownloadID);
      if (ilAssetID == -1) {
        NMPLog.e(LOG_TAG, "Leave with assetID is -1");
        return bRet;
      }
      // only the first selected media info is updated
      for (MediaInfo mediainfo : download.mAsset.mMediasInfo != null
          ? download.mAsset.mMediasInfo : new MediaInfo[0]) {

        // Unselected renditions are skipped before any lookup, so a missing row for one of them
        // does not abort the update.
        if (!mediainfo.mSelected) {
          continue;
        }

        ContentValues mediainfoValue = new ContentValues();
        mediainfoValue.put("selected", mediainfo.mSelected);
        mediainfoValue
            .put("totalSizeInBytesDownloaded", mediainfo.mTotalSizeInBytesDownloaded);
        mediainfoValue
            .put("numberOfSegmentsDownloaded", mediainfo.mNumberOfSegmentsDownloaded);

        int iMediaInfoID = queryMediaInfoID(ilAssetID, mediainfo.mBitrate);
        if (iMediaInfoID == -1) {
          NMPLog.e(LOG_TAG, "Leave with mediainfoID is -1");
          return bRet;
        }

        sDownloadDatabase.update("MediaInfo", mediainfoValue, "MediaInfoID=" + iMediaInfoID,
            null);
        // Stops after the first selected rendition, so counters of any later selected rendition
        // are not written.
        break;
      }

      sDownloadDatabase.setTransactionSuccessful();
      NMPLog.d(LOG_TAG, "setTransactionSuccessful");
    } finally {
      sDownloadDatabase.endTransaction();
    }

    bRet = true;
    NMPLog.d(LOG_TAG, "Leave with " + bRet);
    return bRet;

  }

  /**
   * Returns all columns of the matching Download rows; callers read only the first row.
   */
  private Cursor getDownloadCursor(String xUUID) {
    Cursor cDownload = sDownloadDatabase.query("Download", null,
        "UUID=?", new String[] {xUUID}, null, null, null, null);
    return cDownload;
  }

  private Cursor getAssetCursor(int xiDownloadID) {
    Cursor cAsset = sDownloadDatabase.query("Asset", null,
        "DownloadID=?", new String[] {String.valueOf(xiDownloadID)}, null, null,
        null, null);
    return cAsset;
  }

  private Cursor getMediaInfoCursor(int xiAssetID) {
    Cursor cMediaInfo = sDownloadDatabase.query("MediaInfo", null,
        "AssetID=?", new String[] {String.valueOf(xiAssetID)}, null, null, null,
        null);
    return cMediaInfo;
  }

  /**
   * getColumnIndex returns -1 for a name not in the cursor, so these helpers rely on the column
   * name matching the schema and the projection.
   */
  private int getCursorInt(Cursor c, String col) {
    return c.getInt(c.getColumnIndex(col));
  }

  private long getCursorLong(Cursor c, String col) {
    return c.getLong(c.getColumnIndex(col));
  }

  private String getCursorString(Cursor c, String col) {
    return c.getString(c.getColumnIndex(col));
  }

  /**
   * A UUID is usable when no Download row carries it; a null cursor is treated the same as no
   * rows.
   */
  public boolean isUUIDUsable(String xUUID) {

    boolean bUsable = false;

    Cursor cDownload = getDownloadCursor(xUUID);

    if (cDownload == null) {
      bUsable = true;
      return bUsable;
    }

    int iCount = cDownload.getCount();

    cDownload.close();

    if (iCount == 0) {
      bUsable = true;
    }

    return bUsable;
  }

  /**
   * Rebuilds one Download by reading its row, then the asset row through DownloadID, then every
   * media row through AssetID, and fills mMediasInfo in cursor order. Unlike getDownloadByID, it
   * also stores the AssetID in mIDInDBTable. Returns null when no row has the UUID. With no media
   * rows, mMediasInfo keeps whatever the Download constructor gave it.
   */
  public Download getDownloadByUUID(String xUUID) {

    NMPLog.d(LOG_TAG, "Enter with UUID " + xUUID);

    Download download = null;

    Cursor cDownload = getDownloadCursor(xUUID);

    if (cDownload != null && cDownload.getCount() != 0) {

      cDownload.moveToFirst();

      int iDownloadID = getCursorInt(cDownload, "DownloadID");

      download =
          new Download(getCursorString(cDownload, "UUID"), getCursorString(
              cDownload, "URI"));

      download.mState = DownloadState.fromValue(getCursorInt(cDownload, "state"));

      download.mReason = DownloadError.fromValue(getCursorInt(cDownload, "reason"));

      download.mLocalURI = getCursorString(cDownload, "localURI");

      download.mStartTime = getCursorInt(cDownload, "startTime");

      download.mTimeElapsed = getCursorInt(cDownload, "timeElapsed");

      download.mTimeRemaining = getCursorInt(cDownload, "timeRemaining");

      download.mBitrateEstimate = getCursorInt(cDownload, "bitrateEstimate");

      Cursor cAsset = getAssetCursor(iDownloadID);

      if (cAsset != null && cAsset.getCount() != 0) {

        cAsset.moveToFirst();

        download.mAsset.mContentID = getCursorString(cAsset, "contentID");

        download.mAsset.mPRMSynatx = getCursorString(cAsset, "prmSyntax");

        download.mAsset.mDuration = getCursorInt(cAsset, "duration");

        download.mAsset.mNumbersOfSegments = getCursorInt(cAsset, "numberOfSegments");

        download.mAsset.mIDInDBTable = getCursorInt(cAsset, "AssetID");

        int ilAssetID = download.mAsset.mIDInDBTable;
        Cursor cMedianinfo = getMediaInfoCursor(ilAssetID);

        if (cMedianinfo != null && cMedianinfo.getCount() != 0) {

          // The array is sized from the cursor's count, so index i stays in range while iterating
          // that same cursor.
          download.mAsset.mMediasInfo = new MediaInfo[cMedianinfo.getCount()];
          NMPLog.i(LOG_TAG, "mediainfoCursor.getCount(): " + cMedianinfo.getCount());

          if (cMedianinfo.moveToFirst()) {
            int i = 0;
            do {
              MediaInfo mediainfo =
                  new MediaInfo(getCursorInt(cMedianinfo, "bitrate"), getCursorString(
                      cMedianinfo, "URI"));

              // Booleans were stored as 1 or 0, so 1 maps back to true and any other value to
              // false.
              mediainfo.mSelected = getCursorInt(cMedianinfo, "selected") == 1?true:false;
              mediainfo.mTotalSizeInBytesEstimate =
                  getCursorLong(cMedianinfo, "totalSizeInBytesEstimate");
              mediainfo.mTotalSizeInBytesDownloaded =
                  getCursorLong(cMedianinfo, "totalSizeInBytesDownloaded");
              mediainfo.mNumberOfSegmentsDownloaded =
                  getCursorInt(cMedianinfo, "numberOfSegmentsDownloaded");

              download.mAsset.mMediasInfo[i++] = mediainfo;
            } while (cMedianinfo.moveToNext());
          }
        }

        cMedianinfo.close();
      }
      cAsset.close();
    }
    cDownload.close();

    NMPLog.d(LOG_TAG, "Leave");

    return download;
  }

  /**
   * Returns null, not an empty array, when no download exists. Each ID is rebuilt by
   * getDownloadByID, which runs up to three queries. Five downloads therefore cost at most 16
   * queries: one listing plus three each.
   */
  public Download[] getDownloads() {

    Download[] downloads = null;

    NMPLog.d(LOG_TAG, "Enter");
    Cursor cDownload =
        sDownloadDatabase.query("Download",
            new String[] {"DownloadID"}, null, null, null, null, null);

    if (cDownload == null || cDownload.getCount() == 0) {
      NMPLog.w(LOG_TAG, "Leave with no download found.");
      if (cDownload != null) {
        cDownload.close();
      }
      return downloads;
    }

    int iCount = cDownload.getCount();

    if (iCount > 0) {
      downloads = new Download[iCount];

      if (cDownload.moveToFirst()) {
        int i = 0;
        do {
          int iID = getCursorInt(cDownload, "DownloadID");
          downloads[i++] = getDownloadByID(iID);

        } while (cDownload.moveToNext());
      }

      NMPLog.d(LOG_TAG, "Leave with count is " + iCount);
    }

    cDownload.close();
    return downloads;
  }

  /**
   * Looks the content ID up in the Asset table and returns one Download per matching asset row,
   * rebuilt through its DownloadID. Returns null when no asset matches.
   */
  public Download[] getDownloadByContentId(String xContentID) {

    Download[] downloads = null;

    NMPLog.d(LOG_TAG, "Enter");
    Cursor cAsset =
        sDownloadDatabase.query("Asset", null, "contentID=?", new String[] {xContentID}, null,
            null, null, null);

    if (cAsset == null) {
      return downloads;
    }

    int iCount = cAsset.getCount();

    if (iCount > 0) {
      downloads = new Download[iCount];

      if (cAsset.moveToFirst()) {
        int i = 0;
        do {
          int iID = getCursorInt(cAsset, "DownloadID");
          downloads[i++] = getDownloadByID(iID);

        } while (cAsset.moveToNext());
      }

      NMPLog.d(LOG_TAG, "Leave with count is " + iCount);
    }

    cAsset.close();
    return downloads;
  }

  /**
   * Bulk-updates the Download table: rows in the preparing state become failed, and rows in the
   * running state become paused. Only the state column changes; reason, progress and media rows
   * stay as stored.
   */
  public void scanAndUpdateDownloadState() {
    NMPLog.d(LOG_TAG, "Enter");
    ContentValues downloadValue = new ContentValues();
    downloadValue.put("state", DownloadState.STATE_FAILED.getValue());
    sDownloadDatabase.update("Download", downloadValue, "state="
        + DownloadState.STATE_PREPARING.getValue(), null);

    downloadValue = new ContentValues();
    downloadValue.put("state", DownloadState.STATE_PAUSED.getValue());
    sDownloadDatabase.update("Download", downloadValue, "state="
        + DownloadState.STATE_RUNNING.getValue(), null);
    NMPLog.d(LOG_TAG, "Leave");

  }

  /**
   * Does the same reconstruction as getDownloadByUUID, keyed on DownloadID, but does not set
   * mIDInDBTable on the asset.
   */
  private Download getDownloadByID(int xiDownloadID) {
    NMPLog.d(LOG_TAG, "Enter with ID " + xiDownloadID);

    Download download = null;

    Cursor cDownload =
        sDownloadDatabase.query("Download", null,
            "DownloadID=?", new String[] {String.valueOf(xiDownloadID)}, null,
            null, null, null);

    if (cDownload != null && cDownload.getCount() != 0) {

      cDownload.moveToFirst();

      download =
          new Download(getCursorString(cDownload, "UUID"), getCursorString(
              cDownload, "URI"));

      download.mState = DownloadState.fromValue(getCursorInt(cDownload, "state"));

      download.mReason = DownloadError.fromValue(getCursorInt(cDownload, "reason"));

      download.mLocalURI = getCursorString(cDownload, "localURI");

      download.mStartTime = getCursorInt(cDownload, "startTime");

      download.mTimeElapsed = getCursorInt(cDownload, "timeElapsed");

      download.mTimeRemaining = getCursorInt(cDownload, "timeRemaining");

      download.mBitrateEstimate = getCursorInt(cDownload, "bitrateEstimate");

      Cursor cAsset = getAssetCursor(xiDownloadID);

      if (cAsset != null && cAsset.getCount() != 0) {

        cAsset.moveToFirst();

        download.mAsset.mContentID = getCursorString(cAsset, "contentID");

        download.mAsset.mPRMSynatx = getCursorString(cAsset, "prmSyntax");

        download.mAsset.mDuration = getCursorInt(cAsset, "duration");

        download.mAsset.mNumbersOfSegments = getCursorInt(cAsset, "numberOfSegments");

        int ilAssetID = getCursorInt(cAsset, "AssetID");

        Cursor cMedianinfo = getMediaInfoCursor(ilAssetID);

        if (cMedianinfo != null && cMedianinfo.getCount() != 0) {

          download.mAsset.mMediasInfo = new MediaInfo[cMedianinfo.getCount()];
          NMPLog.i(LOG_TAG, "mediainfoCursor.getCount(): " + cMedianinfo.getCount());

          if (cMedianinfo.moveToFirst()) {
            int i = 0;
            do {
              MediaInfo mediainfo =
                  new MediaInfo(getCursorInt(cMedianinfo, "bitrate"), getCursorString(
                      cMedianinfo, "URI"));
              mediainfo.mSelected = getCursorInt(cMedianinfo, "selected") == 1?true:false;
              mediainfo.mTotalSizeInBytesEstimate =
                  getCursorLong(cMedianinfo, "totalSizeInBytesEstimate");
              mediainfo.mTotalSizeInBytesDownloaded =
                  getCursorLong(cMedianinfo, "totalSizeInBytesDownloaded");
              mediainfo.mNumberOfSegmentsDownloaded =
                  getCursorInt(cMedianinfo, "numberOfSegmentsDownloaded");

              download.mAsset.mMediasInfo[i++] = mediainfo;
            } while (cMedianinfo.moveToNext());
          }
        }

        cMedianinfo.close();
      }
      cAsset.close();
    }
    cDownload.close();

    NMPLog.d(LOG_TAG, "Leave");

    return download;
  }

  /**
   * Deletes children before parents: the asset's media and segment rows, then the asset row, then
   * the Download row. These deletes run without a transaction. The method returns true for any
   * non-null UUID, including one with no matching row.
   */
  public boolean deleteDownload(String xUUID) {
    NMPLog.d(LOG_TAG, "Enter with UUID " + xUUID);
    boolean bRet = false;

    if (xUUID != null) {

      Cursor cDownload = getDownloadCursor(xUUID);

      if (cDownload != null && cDownload.getCount() != 0) {

        cDownload.moveToFirst();
        int iDownloadID = getCursorInt(cDownload, "DownloadID");
        Cursor cAsset = getAssetCursor(iDownloadID);

        int ilAssetID = -1;
        if (cAsset != null && cAsset.getCount() != 0) {
          cAsset.moveToFirst();
          ilAssetID = getCursorInt(cAsset, "AssetID");

          // MediaInfo and SegmentInfo rows reference the asset by AssetID, so they are removed
          // while that ID is still known, before the Asset row goes.
          sDownloadDatabase.delete("MediaInfo", "AssetID=?",
              new String[] {String.valueOf(ilAssetID)});

          sDownloadDatabase.delete("SegmentInfo", "AssetID=?",
              new String[] {String.valueOf(ilAssetID)});
        }
        cAsset.close();

        sDownloadDatabase.delete("Asset", "DownloadID=?",
            new String[] {String.valueOf(iDownloadID)});
      }

      cDownload.close();
      // Runs even when no row matched the UUID; delete then removes nothing.
      sDownloadDatabase.delete("Download", "UUID=?",
          new String[] {xUUID});
      NMPLog.d(LOG_TAG, "Leave");
      bRet = true;
    }

    return bRet;

  }

  /**
   * Writes only privateMetadata. update returns the number of rows changed, so true means the row
   * was found and written. An unknown UUID returns false before any update.
   */
  public boolean updatePrivateMetadata(String xUUID, String xPrivateMetadata) {
    boolean bRet = false;

    int lDownloadID = queryDownloadID(xUUID);

    if (lDownloadID == -1) {
      NMPLog.e(LOG_TAG, "Leave with downloadID is -1");
      return bRet;
    }

    ContentValues downloadValue = new ContentValues();
    downloadValue.put("privateMetadata", xPrivateMetadata);
    long ilDownloadID =
        sDownloadDatabase.update("Download", downloadValue, "DownloadID=" + lDownloadID, null);

    if (ilDownloadID > 0) {
      bRet = true;
    }

    return bRet;
  }

  /**
   * Returns the stored metadata string, or null when no row has the UUID or the column holds null.
   */
  public String getPrivateMetadata(String xUUID) {

    NMPLog.d(LOG_TAG, "Enter with xUUID " + xUUID);
    String metadata = null;

    Cursor cDownload = getDownloadCursor(xUUID);

    if (cDownload != null && cDownload.getCount() != 0) {

      cDownload.moveToFirst();

      metadata = getCursorString(cDownload, "privateMetadata");
    }

    cDownload.close();
    NMPLog.d(LOG_TAG, "Leave with private metadata " + metadata);

    return metadata;
  }

  /**
   * Inserts one SegmentInfo row per segment, tagged with the asset ID and media URI, in one
   * transaction. A null URI, or a null or empty array, returns false before anything is written. A
   * failed row insert sets the result to false, but the loop continues and the transaction is
   * still committed, so the other rows are kept.
   */
  public boolean insertSegmentsInfoOfMedia(int xAssetID, String xMediaURI,
      Segment[] xSegment) {
    NMPLog.d(LOG_TAG, "Enter");

    boolean bRet = true;

    if (xMediaURI == null) {
      bRet = false;
      NMPLog.d(LOG_TAG, "Leave with Wrong xMediaURI");
      return bRet;
    }

    if (xSegment == null || xSegment.length == 0) {
      bRet = false;
      NMPLog.d(LOG_TAG, "Leave with Wrong xSegment");
      return bRet;
    }

    sDownloadDatabase.beginTransaction();

    try {
      for (int i = 0; i < xSegment.length; i++) {
        ContentValues segmentValue = new ContentValues();
        segmentValue.put("mediaURI", xMediaURI);
        segmentValue.put("duration", xSegment[i].mDuration);
        segmentValue.put("IsByteRange", xSegment[i].mIsByterange);
        segmentValue.put("byterangeN", xSegment[i].mLength);
        segmentValue.put("byterangeO", xSegment[i].mOffset);
        segmentValue.put("segmentURI", xSegment[i].mAbsoluteURI);
        segmentValue.put("segmentName", xSegment[i].mFileName);
        segmentValue.put("AssetID", xAssetID);

        if (sDownloadDatabase.insert("SegmentInfo", null, segmentValue) == -1) {
          NMPLog.e(LOG_TAG, "insert Segment Info to DB failed!");
          bRet = false;
        }
      }

      sDownloadDatabase.setTransactionSuccessful();
    } finally {
      sDownloadDatabase.endTransaction();
    }

    NMPLog.d(LOG_TAG, "Leave with true");
    return bRet;

  }

  /**
   * Deletes every segment row of the asset across all media URIs. Returns true only when at least
   * one row was removed, so an asset with no segments gives false.
   */
  public boolean removeSegmentsInfoOfMedia(int xAssetID) {
    NMPLog.d(LOG_TAG, "Enter with xAssetID " + xAssetID);

    boolean bRet = false;

    long iResult =
        sDownloadDatabase.delete("SegmentInfo", "AssetID=" + xAssetID, null);

    if (iResult > 0) {
      bRet = true;
    }

    NMPLog.d(LOG_TAG, "Leave with " + bRet);

    return bRet;
  }

  /**
   * Returns one media URI's segments within an asset in cursor order, or null when none are
   * stored. Byte-range length and offset are read only when the byte-range flag is 1; otherwise
   * they keep the values the Segment constructor sets.
   */
  public Segment[] getSegmentsInfoOfMedia(int xAssetID, String xMediaURI) {

    NMPLog.d(LOG_TAG, "Enter");

    Segment[] segment = null;
    Cursor cSegment =
        sDownloadDatabase.query("SegmentInfo", null, "AssetID=? and mediaURI=?", new String[] {
            Integer.toString(xAssetID), xMediaURI}, null, null, null);

    if (cSegment == null || cSegment.getCount() == 0) {
      if (cSegment != null) {
        cSegment.close();
      }
      NMPLog.d(LOG_TAG, "Leave with null");
      return segment;
    }

    segment = new Segment[cSegment.getCount()];
    if (cSegment.moveToFirst()) {
      int i = 0;
      do {
        segment[i] =
            new Segment(getCursorInt(cSegment, "duration"), getCursorString(
                cSegment, "segmentURI"), getCursorString(cSegment,
                "segmentName"));

        segment[i].mIsByterange =
            getCursorInt(cSegment, "IsByteRange") == 1?true:false;

        if (segment[i].mIsByterange) {
          segment[i].mLength = getCursorLong(cSegment, "byterangeN");
          segment[i].mOffset = getCursorLong(cSegment, "byterangeO");
        }
        i++;
      } while (cSegment.moveToNext());
    }

    cSegment.close();
    NMPLog.d(LOG_TAG, "Leave with segments size " + segment.length);

    return segment;
  }

  /**
   * Runs the query and returns the integer value of the first requested column from the first
   * matching row. Returns -1 when the column array is null or nothing matches, and the ID lookups
   * use -1 as their not-found marker.
   */
  private int queryColumnID(String xTabelName, String[] xColumnName,
      String xSelection, String[] selectionArgs) {

    int col = -1;
    if (xColumnName == null) {
      return col;
    }

    Cursor cursor =
        sDownloadDatabase.query(xTabelName, xColumnName, xSelection, selectionArgs, null,
            null, null, null);

    if (cursor == null || cursor.getCount() == 0) {
      col = -1;
      cursor.close();
      return col;
    }

    cursor.moveToFirst();
    // Only the first column name is read, even when more columns are requested.
    col = getCursorInt(cursor, xColumnName[0]);
    cursor.close();
    return col;
  }

}
