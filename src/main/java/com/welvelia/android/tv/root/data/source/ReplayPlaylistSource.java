/*
 * Loads the replay playlist for an asset id, answering with a list of strings or, through onEmpty,
 * nothing.
 */
package com.welvelia.android.tv.root.data.source;

import java.util.List;

/**
 * Replay playlist source
 */
public interface ReplayPlaylistSource {

    void loadPlaylist(String assetId, PlaylistCallback callback);

    interface PlaylistCallback {
        void onPlaylist(List<String> playlist);
        void onEmpty();
    }

}
