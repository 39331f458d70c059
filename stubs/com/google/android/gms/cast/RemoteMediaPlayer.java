// Stand-in for Google Play services' RemoteMediaPlayer (not served here): the media channel of an in-process
// receiver. A load starts the media (buffering, then playing or paused), play/pause/seek/stop move it on, the
// position runs with the clock while playing and ends at the stream duration; each change is reported through
// the listeners the sender registered, on the main thread.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    public static final int STATUS_FAILED = 2100;

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long position;
    private long positionTime;
    private boolean hasStatus;

    public String getNamespace() {
        return "urn:x-cast:com.google.cast.media";
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        metadataListener = listener;
    }

    /**
     * Every incoming message is ignored, unlike Play services, where this callback parses the
     * receiver's media status messages; here the state changes only through the calls below.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    /**
     * No request reaches a receiver: the media is buffering at once and playing or paused on the
     * next main-loop turn, and success is reported without waiting for a reply.
     */
    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo info, final boolean autoplay, long playPosition) {
        if (!ready(client)) {
            return result(STATUS_FAILED);
        }
        mediaInfo = info;
        hasStatus = true;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        moveTo(MediaStatus.PLAYER_STATE_BUFFERING, Math.max(0, playPosition));
        notifyMetadata();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                    moveTo(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, position);
                }
            }
        });
        return result(0);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return command(client, MediaStatus.PLAYER_STATE_PLAYING, -1);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return command(client, MediaStatus.PLAYER_STATE_PAUSED, -1);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        return command(client, playerState, Math.max(0, position));
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        if (ready(client) && mediaInfo != null) {
            idleReason = MediaStatus.IDLE_REASON_CANCELED;
        }
        return command(client, MediaStatus.PLAYER_STATE_IDLE, -1);
    }

    public MediaStatus getMediaStatus() {
        if (!hasStatus) {
            return null;
        }
        long now = getApproximateStreamPosition();
        // The end of the stream is seen only when the status is read: playing media past its
        // duration turns idle with reason finished here, whereas Play services learns this from
        // the receiver.
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING && getStreamDuration() > 0 && now >= getStreamDuration()) {
            idleReason = MediaStatus.IDLE_REASON_FINISHED;
            moveTo(MediaStatus.PLAYER_STATE_IDLE, now);
        }
        return new MediaStatus(mediaInfo, playerState, idleReason, now);
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public long getApproximateStreamPosition() {
        long current = position;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            current += SystemClock.elapsedRealtime() - positionTime;
        }
        long duration = getStreamDuration();
        return duration > 0 ? Math.min(current, duration) : current;
    }

    public long getStreamDuration() {
        return mediaInfo != null ? mediaInfo.getStreamDuration() : 0;
    }

    private PendingResult<MediaChannelResult> command(GoogleApiClient client, int state, long newPosition) {
        if (!ready(client) || mediaInfo == null || (playerState == MediaStatus.PLAYER_STATE_IDLE && state != MediaStatus.PLAYER_STATE_IDLE)) {
            return result(STATUS_FAILED);
        }
        moveTo(state, newPosition >= 0 ? newPosition : getApproximateStreamPosition());
        return result(0);
    }

    private void moveTo(int state, long newPosition) {
        playerState = state;
        position = newPosition;
        positionTime = SystemClock.elapsedRealtime();
        final OnStatusUpdatedListener listener = statusListener;
        if (listener != null) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusUpdated();
                }
            });
        }
    }

    private void notifyMetadata() {
        final OnMetadataUpdatedListener listener = metadataListener;
        if (listener != null) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMetadataUpdated();
                }
            });
        }
    }

    private static boolean ready(GoogleApiClient client) {
        return Cast.Receiver.of(client) != null;
    }

    private static PendingResult<MediaChannelResult> result(int code) {
        final Status status = code == 0 ? Status.RESULT_SUCCESS : new Status(code);
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
