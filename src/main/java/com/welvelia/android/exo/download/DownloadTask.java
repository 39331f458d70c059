/*
 * Links a DownloadItem to its Content and carries the byte counters and last-update time written
 * during a download.
 */
package com.welvelia.android.exo.download;

import com.welvelia.android.media.content.Content;

public interface DownloadTask extends Comparable<DownloadTask> {

    DownloadItem getItem();

    Content getMediaItem();

    void setDownloadedBytes(long bytes);

    void setTotalBytes(long bytes);

    long getLastUpdateTime();

    void setLastUpdateTime(long timeMs);
}
