/*
 * Describes one download (content identity, target directory, selected tracks, expected size and
 * completion percentage) and persists it as a binary index file named .dwnd inside the download
 * directory. save writes the fields in a fixed order with DataOutputStream to a temporary file and
 * renames it into place. load reads the same fields back in the same order after checking a
 * four-byte marker and a version number. The format carries no field names, so save and load must
 * change together. Downloads are ordered by content id.
 */
package com.welvelia.android.download.index;

import android.net.Uri;

import com.welvelia.android.player.PlayerException;
import com.welvelia.android.media.content.Content;
import com.welvelia.android.exo.download.DownloadItem;
import com.welvelia.android.exo.download.DownloadManager2;
import com.welvelia.android.f.util.ExoUtils;
import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.util.AppLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * BaseDownload : download description
 *
 */
public class BaseDownload implements DownloadItem {

    /**
     * Logging class name
     */
    private static final String CLS_NAME = "BaseDownload";

    /**
     * First four bytes of every index file. load rejects any file that does not start with them.
     */
    private static final byte[] MAGIC = {'D', 'W', 'N', 'D'};
    /**
     * load accepts only an exact match. Any other value counts as an IOException in load, so
     * changing this constant causes existing download directories to be deleted when they are next
     * loaded.
     */
    private static final int VERSION = 1001;

    private final String contentId;
    private final Content.ContentType contentType;
    private final String contentName;
    private final Uri contentUri;
    private final Date creationDate;
    private final File directory;
    private final DownloadManager2.TrackList segments;
    private final long sizeBytes;

    /**
     * Percentage from 0 to 100, written by BaseActiveDownload.updateProgressSync and persisted by
     * save. isDownloaded requires exactly 100.
     */
    private int completedPercent;

    /**
     * Default constructor
     *
     * @param contentId    content identifier
     * @param contentType  content type
     * @param contentUri   content URI
     * @param contentName  content name
     * @param creationDate creation date
     * @param directory    download directory
     */
    public BaseDownload(String contentId, Content.ContentType contentType, Uri contentUri, String contentName, Date creationDate,
                        File directory, DownloadManager2.TrackList segments, long sizeBytes) {

        if (LogFilter.isVerbose()) AppLogger.debug(CLS_NAME, "@@new instanceof " + BaseDownload.class.getSimpleName()
                + " (" + contentId + ", uri=" + contentId + ")");
        this.contentId = contentId;
        this.contentType = contentType;
        this.contentUri = contentUri;
        this.contentName = contentName;
        this.creationDate = creationDate;
        this.directory = directory;

        this.segments = segments;
        this.sizeBytes = sizeBytes;
    }

    @Override
    public int compareTo(DownloadItem another) {
        return compareDownloads(another);
    }

    public int compareDownloads(DownloadItem another) {
        // Ordered by content id, compared with the other item's getContentId().
        return another == null ? -1 : contentId.compareTo(another.getContentId());
    }

    @Override
    public String getContentId() {
        return contentId;
    }

    @Override
    public Content.ContentType getContentType() {
        return contentType;
    }

    @Override
    public Uri getUri() {
        return contentUri;
    }

    public String getContentName() {
        return contentName;
    }

    /**
     * @return the creation date
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Returns the download directory, not the index file inside it.
     */
    @Override
    public File getFile() {
        return directory;
    }

    @Override
    public long getSize() {
        return sizeBytes;
    }

    @Override
    public int getProgress() {
        return completedPercent;
    }

    @Override
    public boolean isDownloaded() {
        return completedPercent == 100;
    }

    @Override
    public int getStatus() throws PlayerException {
        // Returns the bitrate of the first track whose type is VIDEO. A PlayerException is thrown
        // if the track list has no video track.
        for (final DownloadManager2.TrackDescriptor track : getSegments().getTracks()) {

            if (track.getExoTrackType() == Content.TrackType.VIDEO) {
                return track.getBitrate();
            }
        }
        throw new PlayerException("Unable to getCachedVideoQualityBitRate() for " + contentId);
    }

    /**
     * @return tracks of the download
     */
    public DownloadManager2.TrackList getSegments() {
        return segments;
    }


    public void setCompletedPercent(int completedPercent) {
        this.completedPercent = completedPercent;
    }

    /**
     * Load download from directory
     *
     * @param directory download directory
     * @return downloaded item or <code>null</code> if cannot be loaded
     */
    public static BaseDownload load(File directory) {

        // Kept outside the try block so the finally clause can close whatever stream was opened.
        DataInputStream inputStream = null;

        try {

            if (LogFilter.isVerbose())
                AppLogger.debug(CLS_NAME, "loadDownload: loading download in directory: " + directory);

            // read file
            final File indexFile = new File(directory, ".dwnd");
            // A missing index file raises FileNotFoundException, which is an IOException, so the
            // directory is deleted and null is returned.
            inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(indexFile)));

            // read header
            byte[] bytes = new byte[4];
            // Reads the marker bytes that save writes first.
            inputStream.read(bytes);
            if (!Arrays.equals(bytes, MAGIC)) {
                throw new IOException("Bad index code");
            }
            // readInt reads four bytes big-endian, matching writeInt in save.
            final int version = inputStream.readInt();
            if (version != VERSION) {
                throw new IOException("Bad version: " + version);
            }

            // read content properties
            final String contentId = inputStream.readUTF();
            // An unknown content type name throws IllegalArgumentException. That exception is
            // caught below; load returns null and leaves the directory in place.
            final Content.ContentType contentType = Content.ContentType.valueOf(inputStream.readUTF());
            final Uri contentUri = Uri.parse(inputStream.readUTF());
            final String contentName = inputStream.readUTF();
            final Date creationDate = new Date(inputStream.readLong());

            // read tracks
            final int numTracks = inputStream.readInt();
            final DownloadManager2.TrackList tracks = new DownloadManager2.TrackList();
            // Each track is read as exo index, type name, source track index, source quality index
            // and bitrate, in the same order save writes them.
            for (int index = 0; index < numTracks; index++) {

                Content.TrackType exoTrackType;

                final int exoTrackIndex = inputStream.readInt();
                try {
                    // An unknown track type name does not fail the load; the track is kept with
                    // type OTHER.
                    exoTrackType = Content.TrackType.valueOf(inputStream.readUTF());
                } catch (IllegalArgumentException e) {
                    exoTrackType = Content.TrackType.OTHER;
                }
                final int sourceTrackIndex = inputStream.readInt();
                final int sourceQualityIndex = inputStream.readInt();
                final int bitrate = inputStream.readInt();

                tracks.addTrack(new DownloadManager2.TrackDescriptor(sourceTrackIndex, sourceQualityIndex, exoTrackType, exoTrackIndex, bitrate));
            }

            // read file size
            final long sizeBytes = inputStream.readLong();

            // build download
            final BaseDownload result = new BaseDownload(contentId, contentType, contentUri, contentName, creationDate,
                    directory, tracks, sizeBytes);
            // Assigned directly because the constructor has no progress parameter. This is the
            // last field of the format.
            result.completedPercent = inputStream.readInt();
            return result;

        } catch (IOException e) {
            // Any IOException, such as a missing file, truncated data, a bad marker or a bad
            // version, deletes the whole download directory before null is returned.
            if (LogFilter.isVerbose())
                AppLogger.warn(CLS_NAME, "loadDownload: cannot load download", e);
            ExoUtils.deleteDirectory(directory, true);
            return null;

        } catch (IllegalArgumentException e) {
            if (LogFilter.isVerbose())
                AppLogger.warn(CLS_NAME, "loadDownload: cannot load download", e);
            return null;

        } finally {
            // The stream is closed quietly so that a close failure does not replace the result or
            // the original exception.
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }


    /**
     * Save download in <code>directory</code>
     *
     * @throws IOException
     */
    public void save() throws IOException {
        // The index is written to a temporary file first, so an interrupted write leaves any
        // existing .dwnd untouched until the final rename.
        DataOutputStream outputStream = null;

        try {

            // create directory if necessary
            if (!directory.exists()) {

                if (LogFilter.isVerbose()) {
                    AppLogger.debug(CLS_NAME, "save: need to create download directory: " + directory.getName());
                }

                // If the directory cannot be created, opening the temporary file below throws, and
                // that exception propagates to the caller.
                directory.mkdirs();
            }

            // create index file
            final File tempFile = new File(directory, ".dwnd.temp");
            outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));

            // write header
            outputStream.write(MAGIC);
            outputStream.writeInt(VERSION);

            // write content properties
            outputStream.writeUTF(contentId);
            outputStream.writeUTF(contentType.toString());
            outputStream.writeUTF(contentUri.toString());
            outputStream.writeUTF(contentName.toString());
            outputStream.writeLong(creationDate.getTime());

            // write track list
            outputStream.writeInt(segments.getTracks().size());
            for (final DownloadManager2.TrackDescriptor track : segments.getTracks()) {
                outputStream.writeInt(track.getExoTrackIndex());
                outputStream.writeUTF(track.getExoTrackType().name());
                outputStream.writeInt(track.getSourceTrackIndex());
                outputStream.writeInt(track.getSourceQualityIndex());
                outputStream.writeInt(track.getBitrate());
            }

            // write sizeBytes
            outputStream.writeLong(sizeBytes);

            // write progress and close
            outputStream.writeInt(completedPercent);
            // Closing here flushes the buffered stream into the temporary file before it is
            // renamed.
            outputStream.close();

            // rename file
            tempFile.renameTo(new File(directory, ".dwnd"));

        } finally {
            // On success this is a second close of an already closed stream. On failure it
            // releases the file handle.
            if (outputStream != null) try {
                outputStream.close();
            } catch (IOException e) {
            }
        }

    }

    @Override
    public String toString() {
        // Builds the description only when verbose logging is on; otherwise it returns an empty
        // string.
        if (LogFilter.isVerbose()) {

            final StringBuilder result = new StringBuilder();

            // begin
            result.append(CLS_NAME);
            result.append("={");

            // contents properties
            result.append("contentId=").append(ExoUtils.toDisplayString(contentId));
            result.append(", contentType=").append(ExoUtils.toDisplayString(contentType));
            result.append(", contentUri=").append(ExoUtils.toDisplayString(contentUri));
            result.append(", creationDate=").append(ExoUtils.toDisplayString(creationDate));

            // directory
            result.append(", directory=").append(ExoUtils.toDisplayString(directory.getName()));

            // sizeBytes
            result.append(", sizeBytes=").append(sizeBytes >> 10).append("KB");

            // completed percent
            result.append(", completedPercent=").append(completedPercent).append("%");


            // end
            result.append('}');
            return result.toString();
        }

        return "";
    }

}
