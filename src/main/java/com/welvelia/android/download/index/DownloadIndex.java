/*
 * Keeps an in-memory index of downloads, each stored in its own subdirectory of one root folder.
 * loadIndex rebuilds the index by scanning that folder and must run before the lookups return
 * anything. createDownload only builds a new entry, which the caller then registers with
 * addDownload. Every entry sits in one creation-ordered list and in two maps, one keyed by content
 * id and one by URI, and all three are changed together under the object's lock.
 */
package com.welvelia.android.download.index;

import android.net.Uri;

import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.exo.download.DownloadItem;
import com.welvelia.android.exo.download.DownloadManager2;
import com.welvelia.android.media.content.Content;
import com.welvelia.android.f.util.ExoUtils;
import com.welvelia.android.util.AppLogger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class DownloadIndex {

    final Pattern downloadDirPattern = Pattern.compile("download-([0-9a-z]+){16}");

    private final File downloadDirectory;
    /**
     * Holds the queue order. It can hold two entries with the same content id or URI, while each
     * map keeps only the last entry added for a key.
     */
    private ArrayList<BaseDownload> downloads = new ArrayList<>();

    private HashMap<Uri, BaseDownload> downloadsByUri = new HashMap<>();
    private HashMap<String, BaseDownload> downloadsByContentId = new HashMap<>();

    /**
     * Only stores the directory and does not touch the disk, so the index stays empty until
     * loadIndex runs.
     */
    public DownloadIndex(File downloadDirectory) throws DownloadManager2.DownloadException {
        if (downloadDirectory == null) {
            throw new DownloadManager2.DownloadException("Invalid parameter - Download directory cannot be null");
        }
        this.downloadDirectory = downloadDirectory;
    }

    public File getDirectory() {
        return downloadDirectory;
    }

    /**
     * Creates the root folder if it is missing, then reads one index per matching subdirectory.
     */
    public synchronized void loadIndex() {
        if (!downloadDirectory.exists()) {
            if (LogFilter.isVerbose()) {
                AppLogger.debug("BaseDownloadIndex", "init: need to create downloads directory: " + downloadDirectory.getName());
            }
            downloadDirectory.mkdirs();
        }

        loadDownloads();

        // Oldest first, so the queue order in getNextQueuedDownload follows creation time. Later
        // addDownload calls append without re-sorting.
        Collections.sort(downloads, new DateComparator());
    }

    private synchronized void loadDownloads() {
        File[] dirs = downloadDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Only names made of "download-" followed by at least 16 lowercase letters or
                // digits count, so the names built in createDownload are picked up and other
                // entries are skipped.
                return pathname.isDirectory() && downloadDirPattern.matcher(pathname.getName()).matches();
            }
        });

        for (File dir : dirs) {
            // load returns null for an index it cannot read; that directory is skipped.
            BaseDownload download = BaseDownload.load(dir);
            if (download != null) {
                addDownload(download);
            }
        }

        if (LogFilter.isVerbose()) {
            AppLogger.debug("BaseDownloadIndex", "loadDownloads: num downloads: " + downloads.size());
        }
    }

    /**
     * Does not check for duplicates. A second download with the same URI replaces the first in
     * downloadsByUri, but both stay in the list.
     */
    public synchronized void addDownload(BaseDownload download) {
        if (LogFilter.isVerbose()) {
            AppLogger.debug("BaseDownloadIndex", "addDownload: adding download to index: " + download);
        }
        downloads.add(download);
        downloadsByContentId.put(download.getContentId(), download);
        downloadsByUri.put(download.getUri(), download);
    }

    /**
     * Each map entry is removed only if it still refers to this item. This keeps a newer download
     * that reused the same content id or URI reachable. The item's directory on disk is deleted as
     * well.
     */
    public synchronized void removeDownload(DownloadItem item) {
        downloads.remove(item);
        if (downloadsByContentId.get(item.getContentId()) == item) {
            downloadsByContentId.remove(item.getContentId());
        }
        if (downloadsByUri.get(item.getUri()) == item) {
            downloadsByUri.remove(item.getUri());
        }
        ExoUtils.deleteDirectory(item.getFile(), true);
    }

    /**
     * Neither creates the directory nor adds the result to the index.
     */
    public synchronized BaseDownload createDownload(
            String contentId,
            Content.ContentType contentType,
            Uri uri,
            String drmId,
            DownloadManager2.TrackList trackList,
            long videoDuration) {
        if (LogFilter.isLoggable("BaseDownloadIndex")) {
            AppLogger.verbose("BaseDownloadIndex", "createDownload(contentId=" + contentId + ", uri=" + uri + ")");
        }

        // Pick a directory name that is not yet used on disk.
        File dir;
        do {
            UUID uuid = UUID.randomUUID();
            // %016x pads the low 64 bits to 16 hex digits, including negative values. For example,
            // bits of 255 give "download-00000000000000ff" and bits of -1 give
            // "download-ffffffffffffffff", and both match downloadDirPattern.
            String dirName = String.format(Locale.US, "download-%016x", uuid.getLeastSignificantBits());
            dir = new File(downloadDirectory, dirName);
        } while (dir.exists());

        Date creationDate = new Date();

        return new BaseDownload(contentId, contentType, uri, drmId, creationDate, dir, trackList, videoDuration);
    }

    /**
     * Fills the caller's list in place, clearing it first, and keeps creation order.
     */
    public synchronized void getUnfinishedDownloads(List<DownloadItem> unfinishedDownloads) {
        unfinishedDownloads.clear();
        if (downloads != null) {
            for (BaseDownload download : downloads) {
                if (!download.isDownloaded()) {
                    unfinishedDownloads.add(download);
                }
            }
        }
    }

    /**
     * The parameter shadows the field, so this.downloads refers to the index's own list.
     */
    public synchronized void getAllDownloads(List<DownloadItem> downloads) {
        downloads.clear();
        if (this.downloads != null) {
            downloads.addAll(this.downloads);
        }
    }

    public synchronized BaseDownload getDownloadByUri(Uri uri) {
        return downloadsByUri.get(uri);
    }

    /**
     * Returns the first unfinished download after previousDownload in list order, matched by
     * reference. For example, with [A done, B, C unfinished] and previous B, the flag is set at B
     * and C is returned. If previous is not in the list, the result is null.
     */
    public synchronized BaseDownload getNextQueuedDownload(DownloadItem previousDownload) {
        if (LogFilter.isLoggable("BaseDownloadIndex")) {
            AppLogger.verbose("BaseDownloadIndex", "getNextQueuedDownload(" + previousDownload + ")");
        }
        BaseDownload next = null;

        // Without a previous download, the first unfinished one is returned.
        boolean foundPrevious = (previousDownload == null);

        if (downloads != null) {
            for (BaseDownload download : downloads) {
                // This test comes before the flag is set, so previousDownload itself is never
                // returned.
                if (foundPrevious && !download.isDownloaded()) {
                    next = download;
                    break;
                }
                if (previousDownload != null && download == previousDownload) {
                    foundPrevious = true;
                }
            }
        }

        if (LogFilter.isLoggable("BaseDownloadIndex")) {
            AppLogger.verbose("BaseDownloadIndex", "getNextQueuedDownload(" + previousDownload + ") = " + next);
        }
        return next;
    }

    /**
     * Sorts ascending by creation time in milliseconds. Collections.sort is stable, so downloads
     * with equal times keep the order in which they were loaded.
     */
    public static final class DateComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareDownloads((BaseDownload) lhs, (BaseDownload) rhs);
        }

        public int compareDownloads(BaseDownload lhs, BaseDownload rhs) {
            return Long.compare(lhs.getCreationDate().getTime(), rhs.getCreationDate().getTime());
        }
    }
}
