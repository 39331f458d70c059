/*
 * Defines the table names, column names and CREATE TABLE statements of a four-table SQLite schema.
 * Each Asset row points to a Download row through a DownloadID column. MediaInfo and SegmentInfo
 * rows each point to an Asset through an AssetID column. Each create statement is built by
 * concatenating the column constants, so changing a constant also renames the column in the
 * schema. BaseColumns adds the inherited _ID and _COUNT names, but each table here declares its
 * own primary key column instead.
 */
package dorsafen.nmp.sdk.download;

import android.provider.BaseColumns;

/**
 * NMP SDK's Download Contract of database. There are 4 tables in database:
 * Download, Asset, MediaInfo and SegmentInfo.
 */
public final class DownloadDB implements BaseColumns {
    // The tag for Log
    public static final String TAG = "NMPDownloadDB";

    // Table "Download" to persistently store download information.
    public static final String DOWNLOAD_TABLE = "Download";
    /**
     * Also used as the foreign key column name in the Asset table, so the two columns always share
     * one name.
     */
    public static final String DOWNLOAD_ID = "DownloadID";
    public static final String DOWNLOAD_URI = "URI";
    public static final String DOWNLOAD_LOCAL_URI = "localURI";
    public static final String DOWNLOAD_START_TIME = "startTime";
    /**
     * Declared NOT NULL in the schema, unlike the URI column, which accepts null.
     */
    public static final String DOWNLOAD_UUID = "UUID";
    public static final String DOWNLOAD_STATE = "state";
    public static final String DOWNLOAD_REASON = "reason";
    public static final String DOWNLOAD_PRIVATE_METADATA = "privateMetadata";
    public static final String DOWNLOAD_TIME_ELAPSED = "timeElapsed";
    public static final String DOWNLOAD_TIME_REMAINING = "timeRemaining";
    public static final String DOWNLOAD_BITRATE_ESTIMATE = "bitrateEstimate";
    /**
     * Of the Download columns, only the UUID and the local URI are NOT NULL. The state and reason
     * columns take their defaults from the DownloadState and DownloadError constants concatenated
     * into the SQL text. The start time is stored as TEXT, while the elapsed, remaining and
     * bitrate figures are INTEGER.
     */
    public static final String DOWNLOAD_CREATE = ("CREATE TABLE " + " " + DOWNLOAD_TABLE + " ("
            + DOWNLOAD_ID + " " + "INTEGER PRIMARY KEY AUTOINCREMENT," + DOWNLOAD_UUID
            + " TEXT NOT NULL," + DOWNLOAD_STATE + " INTEGER default "
            + DownloadState.STATE_PREPARING + "," + " " + DOWNLOAD_REASON + " INTEGER default "
            + DownloadError.ERROR_UNKNOWN +
            ", " + DOWNLOAD_URI + " " + "VARCHAR," + DOWNLOAD_LOCAL_URI + " VARCHAR NOT NULL,"
            + DOWNLOAD_START_TIME + " TEXT," + DOWNLOAD_TIME_ELAPSED + " INTEGER,"
            + DOWNLOAD_TIME_REMAINING + " INTEGER," + DOWNLOAD_BITRATE_ESTIMATE
            + " INTEGER," + DOWNLOAD_PRIVATE_METADATA + " VARCHAR)");
    // internal TABLE only  for master asset information
    public final static String ASSET_TABLE = "Asset";
    /**
     * Reused verbatim as the foreign key column in both MediaInfo and SegmentInfo.
     */
    public final static String ASSET_ID = "AssetID";
    public static final String ASSET_CONTENT_ID = "contentID";
    public static final String ASSET_PRM_SYNTAX = "prmSyntax";
    public static final String ASSET_DURATION = "duration";
    public static final String ASSET_BUMBER_Of_SEGMENTS = "numberOfSegments";
    /**
     * An Asset row is linked to its Download through the DownloadID foreign key.
     */
    public static final String ASSET_CREATE = ("CREATE TABLE " + " " + ASSET_TABLE + " ("
            + ASSET_ID + " " + "INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ASSET_CONTENT_ID +  " TEXT," + ASSET_PRM_SYNTAX + " " + "TEXT,"
            + ASSET_DURATION + " INTEGER," + ASSET_BUMBER_Of_SEGMENTS + " INTEGER,"
            + DOWNLOAD_ID + " INTEGER," + " FOREIGN KEY(" + DOWNLOAD_ID + ") REFERENCES "
            + DOWNLOAD_TABLE + "(" + DOWNLOAD_ID + ")" + ")");
 // internal TABLE only  for asset mediaInfo information
    public final static String MEDIAINFO_TABLE = "MediaInfo";
    public final static String MEDIAINFO_ID = "MediaInfoID";
    
    /**
     * SQLite has no separate boolean storage, so values in this BOOLEAN column are kept as
     * integers.
     */
    public final static String MEDIAINFO_SELECTED = "selected";
    public final static String MEDIAINFO_BITRATE = "bitrate";
    public final static String MEDIAINFO_TOTAL_SIZE_IN_BYTES_ESTIMATE = "totalSizeInBytesEstimate";
    public final static String MEDIAINFO_TOTAL_SIZE_IN_BYTES_DOWNLOADED = "totalSizeInBytesDownloaded";
    public final static String MEDIAINFO_BUMBER_Of_SEGMENTS_DOWNLOADED = "numberOfSegmentsDownloaded";
    /**
     * Shares the column name "URI" with the Download table. No clash arises because the columns
     * live in different tables.
     */
    public final static String MEDIAINFO_URI = "URI";
    /**
     * Each MediaInfo row belongs to one Asset through AssetID and holds the size estimate and the
     * downloaded byte and segment counts.
     */
    public static final String MEDIAINFO_CREATE = ("CREATE TABLE " + " " + MEDIAINFO_TABLE + " ("
            + MEDIAINFO_ID + " " + "INTEGER PRIMARY KEY AUTOINCREMENT," + MEDIAINFO_URI  + " VARCHAR,"
            + MEDIAINFO_BITRATE + " " + "INTEGER," + MEDIAINFO_SELECTED + " BOOLEAN,"
            + MEDIAINFO_TOTAL_SIZE_IN_BYTES_ESTIMATE + " INTEGER,"  + MEDIAINFO_TOTAL_SIZE_IN_BYTES_DOWNLOADED + " INTEGER," + MEDIAINFO_BUMBER_Of_SEGMENTS_DOWNLOADED + " INTEGER,"   
            + ASSET_ID + " INTEGER,"
            + " FOREIGN KEY(" + ASSET_ID
            + ") REFERENCES " + ASSET_TABLE + "(" + ASSET_ID + ")"
            + ")");
    // internal TABLE only for asset segment information
    public final static String SEGMENTINFO_TABLE = "SegmentInfo";
    public final static String SEGMENTINFO_ID = "SegmentID";
    // m3u8 manifest info 
    public static final String SEGMENTINFO_DURATION = "duration";
    /**
     * Stored as BOOLEAN, so it uses the same integer storage as the MediaInfo selected column.
     */
    public static final String SEGMENTINFO_BYTERANGE = "IsByteRange";
    public static final String SEGMENTINFO_BYTERANGE_N = "byterangeN";
    public static final String SEGMENTINFO_BYTERANGE_O = "byterangeO";
    public static final String SEGMENTINFO_URI = "segmentURI";
    /**
     * NOT NULL because segments are keyed to an Asset, not to a MediaInfo row. This column is what
     * separates the segments of different variant playlists within the same asset.
     */
    public final static String SEGMENTINFO_MEDIA_URI = "mediaURI"; // variant playlist url of SegmentInfo belongs to
    
    public final static String SEGMENTINFO_NAME = "segmentName";
    /**
     * The segment URI and segment name are NOT NULL, so an insert without either of them fails.
     */
    public static final String SEGMENTINFO_CREATE = ("CREATE TABLE " + " " + SEGMENTINFO_TABLE + " ("
            + SEGMENTINFO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + SEGMENTINFO_MEDIA_URI + " VARCHAR NOT NULL,"
            + SEGMENTINFO_DURATION + " INTEGER,"
            + SEGMENTINFO_BYTERANGE + " BOOLEAN,"
            + SEGMENTINFO_BYTERANGE_N + " INTEGER,"
            + SEGMENTINFO_BYTERANGE_O + " INTEGER,"
            + SEGMENTINFO_URI + " VARCHAR NOT NULL,"
            + SEGMENTINFO_NAME + " VARCHAR NOT NULL,"
            + ASSET_ID + " INTEGER,"
            + " FOREIGN KEY(" + ASSET_ID + ") REFERENCES " + ASSET_TABLE+"("+ASSET_ID+")"
            + ")");
   
}
