// Stand-in for Google Play services' cast framework RemoteMediaClient (not served here): the media of a cast
// session, read from its RemoteMediaPlayer.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;

public class RemoteMediaClient {

    private final GoogleApiClient apiClient;
    private final RemoteMediaPlayer player;

    public RemoteMediaClient(GoogleApiClient apiClient, RemoteMediaPlayer player) {
        this.apiClient = apiClient;
        this.player = player;
    }

    public MediaInfo getMediaInfo() {
        return player.getMediaInfo();
    }

    public MediaStatus getMediaStatus() {
        return player.getMediaStatus();
    }

    /** Pauses while playing, else plays. */
    public void togglePlayback() {
        MediaStatus status = player.getMediaStatus();
        if (status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            player.pause(apiClient);
        } else {
            player.play(apiClient);
        }
    }
}
