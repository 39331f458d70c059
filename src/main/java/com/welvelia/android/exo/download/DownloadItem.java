/*
 * Describes one downloadable piece of content: its identifiers, source URI, local file, content
 * type, size, progress and status. Items are comparable, so they can be ordered.
 */
package com.welvelia.android.exo.download;

import android.net.Uri;

import com.welvelia.android.player.PlayerException;
import com.welvelia.android.media.content.Content;

import java.io.File;

public interface DownloadItem extends Comparable<DownloadItem> {

    String getContentId();

    Uri getUri();

    File getFile();

    Content.ContentType getContentType();

    long getSize();

    int getProgress();

    int getStatus() throws PlayerException;

    boolean isDownloaded();
}
