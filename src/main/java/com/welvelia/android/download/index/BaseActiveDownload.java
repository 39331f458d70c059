/*
 * Drives the step-by-step download of one content item that is split into segments ordered by
 * time. Each missing segment is fetched through the download store, and the completion percentage
 * is kept on the shared BaseDownload record. prepare lets the subclass fill the segment list, then
 * sorts it by start time, derives the overall time span and counts cached segments into a
 * percentage. continueDownloadSync resumes from a search position and pulls segments one by one
 * until a byte, time or store-busy limit stops it. It then moves the download position to the
 * start of the next segment. The segment list, the current index and both positions are mutable
 * state shared by these calls.
 */
package com.welvelia.android.download.index;

import android.net.Uri;

import com.google.android.exoplayer.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.welvelia.android.media.content.BaseContent;
import com.welvelia.android.media.content.Content;
import com.welvelia.android.exo.download.DownloadItem;
import com.welvelia.android.exo.download.DownloadManager2;
import com.welvelia.android.exo.download.DownloadTask;
import com.welvelia.android.f.util.ExoUtils;
import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.util.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * BaseActiveDownload.
 *
 */
public abstract class BaseActiveDownload implements DownloadTask {

    private static final String CLS_NAME = "BaseActiveDownload";

    /**
     * Download properties
     */
    protected final BaseContent content;
    /**
     * Store that holds the downloaded segment files and is queried for what is already cached. It
     * is taken from the content in the constructor.
     */
    protected final DownloadStore cache;
    /**
     * Persistent download record whose completion percentage updateProgressSync rewrites.
     */
    protected final BaseDownload download;

    /**
     * Download elements
     */
    protected final ArrayList<Segment> segments;
    /**
     * Created empty here and not read by any method of this class.
     */
    protected final ArrayList<ArrayList<Segment>> segmentGroups;
    /**
     * One HTTP source per download, built once in the constructor. It is passed to the store for
     * every segment fetch and closed by release.
     */
    protected final HttpDataSource httpDataSource;
    protected long startTimeMs, endTimeMs;
    /**
     * Set by setDownloadedBytes and moved to the start time of the next segment to fetch by
     * updateCurrentIndex.
     */
    protected long downloadPositionMs;

    /**
     * Current positions
     */
    protected long searchPositionMs;
    /**
     * Index into the sorted segment list of the next segment to consider. It only moves forward,
     * except when setDownloadedBytes or the second search pass resets it to 0.
     */
    protected int currentIndex;
    protected long downloadedBytes;
    protected long lastUpdateTime;


    @Override
    public int compareTo(DownloadTask another) {
        return compareDownloads(another);
    }

    /**
     * @inheritDoc
     */
    @Override
    public DownloadItem getItem() {
        return getDownload();
    }

    /**
     * @inheritDoc
     */
    @Override
    public Content getMediaItem() {
        return getContent();
    }

    /**
     * Download item
     *
     * @param content media content
     */
    public BaseActiveDownload(BaseContent content) {
        // The content must be non-null: the download record, the store, the HTTP client and the
        // user agent are all read from it.
        this.segments = new ArrayList<>();
        this.segmentGroups = new ArrayList<>();
        this.startTimeMs = 0;
        this.endTimeMs = 0;
        this.downloadPositionMs = 0;
        this.searchPositionMs = 0;
        this.currentIndex = 0;
        this.downloadedBytes = 0;

        this.content = content;
        this.download = content.getContentConfig();
        this.cache = content.getDownloadStore();
        this.httpDataSource = new OkHttpDataSource(content.getHttpClient(), content.getUserAgent(), null);
    }

    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public void setLastUpdateTime(long timeMs) {
        lastUpdateTime = timeMs;
    }

    /**
     * Closes the connection of a stopped download.
     */
    public void release() {
        // A failure while closing is ignored, so release can be called more than once.
        try {
            httpDataSource.close();
        } catch (java.io.IOException e) {
            // Already closed
        }
    }

    public int compareDownloads(DownloadTask another) {
        // A null task compares as -1, placing this download before it. Otherwise the ordering
        // comes from the content comparison.
        return another == null ? -1 : content.compareContent(another.getMediaItem());
    }

    /**
     * @return download store
     */
    public DownloadStore getCache() {
        return cache;
    }

    /**
     * The order matters: onPrepare must fill segments before they are sorted and spanned, and the
     * progress count needs the final list.
     */
    public void prepare() throws DownloadManager2.DownloadException {
        onPrepare();
        onElementsInitialized();
        updateProgressSync();

    }

    public void onStart() {

    }

    protected abstract void onPrepare();

    /**
     * The list is sorted because searchDownloadIndex scans forward assuming ascending start times,
     * and the span is read from the first and last entries.
     */
    protected void onElementsInitialized() {

        // sort segments time start
        Collections.sort(segments, new StartTimeComparator());

        // update start and end time
        if (!segments.isEmpty()) {
            // Example: segments at 0 to 4000, 4000 to 8000 and 8000 to 12000 ms give a start of 0
            // and an end of 12000. An empty list gives 0 and 0.
            startTimeMs = segments.get(0).startTimeMs;
            endTimeMs = segments.get(segments.size() - 1).endTimeMs;
        } else {
            startTimeMs = 0;
            endTimeMs = 0;
        }

        if (LogFilter.isVerbose()) {
            AppLogger.debug(CLS_NAME, "onElementsInitialized: start time: " + startTimeMs + " ms, end time: " + endTimeMs + " ms");
        }
    }


    /**
     * @return content media
     */
    public BaseContent getContent() {
        return content;
    }

    /**
     * @return download information
     */
    public BaseDownload getDownload() {
        return download;
    }

    /**
     * Set current position
     *
     * @param positionMs position in milli-seconds
     */
    @Override
    public void setDownloadedBytes(long positionMs) {
        if (LogFilter.isLoggable(CLS_NAME)) {
            AppLogger.debug(CLS_NAME, "setDownloadPositionMs() = " + positionMs + " ms");
        }
        // The value is treated as a position in milliseconds. It also becomes the new search
        // position, and the index restarts at 0 so the next search scans the whole list.
        this.downloadPositionMs = positionMs;
        this.searchPositionMs = this.downloadPositionMs;
        this.currentIndex = 0;
    }

    /**
     * Search current download index
     *
     * @return <code>true</code> if segment to be downloaded
     */
    protected boolean searchDownloadIndex() {
        // Scans forward from currentIndex, skipping segments that start before searchPositionMs,
        // and stops at the first one that does not. Example: segments start at 0, 4000 and 8000,
        // and the search position is 5000, so the index stops at 2.
        boolean canDownload = false;

        while (currentIndex < segments.size()) {

            final Segment segment = segments.get(currentIndex);

            if (segment.startTimeMs < searchPositionMs) {

                currentIndex++;

            } else {

                if (LogFilter.isLoggable(CLS_NAME)) {
                    AppLogger.debug(CLS_NAME, "searchDownloadIndex() - " + currentIndex);
                }
                canDownload = true;
                break;

            }
        }

        // make second pass if not found
        if (!canDownload) {

            // Nothing was found after the position. The scan is retried from index 0 with position
            // 0, which succeeds whenever the list is non-empty. Because the position is then 0,
            // the recursion goes at most one level deep.
            currentIndex = 0;
            if (searchPositionMs > 0) {

                // search if elements not downloaded
                searchPositionMs = 0;
                canDownload = searchDownloadIndex();

            }
        }

        return canDownload;
    }


    /**
     * Update download position
     */
    protected void updateCurrentIndex() {
        if (currentIndex >= segments.size()) {
            getContent().getDuration();
        } else {
            // After a download pass, the position points at the start of the segment the next pass
            // will begin with.
            final Segment segment = segments.get(currentIndex);
            if (segment != null) {
                downloadPositionMs = segment.startTimeMs;
            }
        }
    }

    /**
     * Limits are checked only between segments, so one pass can overshoot them. With a 1 MB byte
     * limit and 700 KB segments, two segments (1.4 MB) are fetched. Segments already flagged as
     * downloaded are skipped without a store call. An IOException is wrapped in DownloadException
     * and leaves currentIndex on the segment that failed, so the next pass retries it.
     */
    public void continueDownloadSync(long bytesToDownload, long timeToDownload) throws DownloadManager2.DownloadException {
        if (searchDownloadIndex()) {

            long downloaded = 0;
            final long start = ExoUtils.now();
            long now = start;

            while (currentIndex < segments.size()) {

                // check if should stop
                if (downloaded >= bytesToDownload || now - start >= timeToDownload || cache.isDownloading()) {
                    break;
                }

                // update segment
                final Segment segment = segments.get(currentIndex);
                if (!segment.downloaded) {

                    try {
                        final File file = cache.getOrDownload(segment.uri, httpDataSource);
                        if (file != null) {
                            downloaded += file.length();
                        }
                    } catch (IOException e) {
                        throw new DownloadManager2.DownloadException(e);
                    }
                }

                currentIndex++;
                // The clock is refreshed after each segment so that the time limit covers fetch
                // durations.
                now = ExoUtils.now();

            }

            // notify
            final long totalTime = ExoUtils.now() - start;
            updateCurrentIndex();
            if (LogFilter.isVerbose()) {
                AppLogger.debug(CLS_NAME, "continueDownloadSync: downloaded: " + (downloaded >> 10) +
                        " KB, in " + totalTime + " ms");
            }

        }

    }


    /**
     * Compute download percentage
     */
    public synchronized void updateProgressSync() {

        // Counts segments the store reports as present against those still missing. The percentage
        // is truncated by integer division: 3 of 7 gives 300 / 7 = 42. The method is synchronized
        // so that concurrent callers do not interleave their updates of segment flags.
        int downloaded = 0, total = 0;
        for (Segment segment : segments) {

            // Also latches the segment's downloaded flag, which continueDownloadSync then uses to
            // skip the segment.
            if (segment.updateCached(cache)) {
                downloaded++;
            } else {
                total++;
            }
        }

        download.setCompletedPercent(downloaded * 100 / (downloaded + total));

        if (LogFilter.isVerbose()) {
            AppLogger.debug(CLS_NAME, "updateProgressSync: num downloaded: " + downloaded +
                    ", num to download: " + total + ", progress: " + download.getProgress() + "%");
        }
    }

    @Override
    public void setTotalBytes(long bytes) {
        downloadedBytes = bytes;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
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

            // download
            result.append("download=").append(ExoUtils.toDisplayString(download));

            // end
            result.append('}');
            return result.toString();
        }

        return "";
    }

    public static final class StartTimeComparator implements Comparator<Segment> {

        @Override
        public int compare(Segment left, Segment right) {
            // Orders segments by ascending start time, which is what the span and search logic
            // rely on.
            return (int) (left.startTimeMs - right.startTimeMs);
        }
    }

    /**
     * Segment
     */
    public static class Segment {
        public final int index;
        public final Uri uri;
        public final long startTimeMs, endTimeMs;
        /**
         * Starts false and becomes true only through updateCached once the store reports the URI
         * as downloaded. It is never reset.
         */
        public boolean downloaded;

        public Segment(int index, Uri uri, long startTimeMs, long endTimeMs) {
            this.index = index;
            this.uri = uri;
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            this.downloaded = false;
        }

        /**
         * Once true, the flag stays true and the store is no longer queried for this segment. Only
         * segments not yet known to be cached cause a lookup.
         */
        public boolean updateCached(DownloadStore cache) {
            boolean result = downloaded;
            if (!downloaded) {
                result = downloaded = cache.isDownloaded(uri);
            }
            return result;
        }
    }

}
