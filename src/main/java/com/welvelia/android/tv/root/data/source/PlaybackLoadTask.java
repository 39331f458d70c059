/*
 * Reloads the current SHARECAST stream at a new position for VideoPlayer.seekWithRetry. The
 * background step asks the VOD service for a stream at seekPositionMs. The main-thread step opens
 * that stream's token URI on the same player, with a RetryTimerTask as its prepare timeout. When
 * that timeout fires, RetryPlaybackTask reads seekPositionMs and retryCount back from this task.
 */
package com.welvelia.android.tv.root.data.source;

import android.net.Uri;
import android.os.AsyncTask;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerListener;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.VodNcItemService;

class PlaybackLoadTask extends AsyncTask<Long, String, SFRStream> {

    final VideoPlayer videoPlayer;
    final int retryCount;

    private Exception loadError;
    /**
     * Set from the first execute argument in loadStream, so execute must be given at least one
     * value.
     */
    long seekPositionMs;

    PlaybackLoadTask(VideoPlayer videoPlayer, int retryCount) {
        this.videoPlayer = videoPlayer;
        this.retryCount = retryCount;
    }

    @Override
    protected SFRStream doInBackground(Long... params) {
        return loadStream(params);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        onProgress(values);
    }

    @Override
    protected void onPostExecute(SFRStream stream) {
        onStreamReady(stream);
    }

    /**
     * Only ServiceException is caught, and loadError is set exactly when null is returned, which
     * lets onStreamReady tell failure from success. A null result from the VOD service becomes a
     * NO_VOD_NC_CONTENT error.
     */
    protected SFRStream loadStream(Long... params) {

        // Configure playback
        this.seekPositionMs = params[0];

        // Notify user, load step 2
        if (this.videoPlayer.viewListener != null) {
            this.videoPlayer.viewListener.onStep(PlayerListener.ListenerStep.STEP2);
        }

        // Create token for stream
        SFRStream readyStream;

        try {
            // Load token for NC stream
            readyStream = this.videoPlayer.tvApplication.getServiceProvider().getVodService().getVodStreamAt(this.videoPlayer.currentStream, seekPositionMs);
            if (readyStream == null) {
                throw new VodNcItemService.VodNcException(VodNcItemService.VodNcException.VodNcErrorCode.NO_VOD_NC_CONTENT);
            }
        } catch (ServiceException e) {
            this.loadError = e;
            return null;
        }

        return readyStream;
    }

    protected void onProgress(String... values) {}

    /**
     * On failure the listener receives a null stream, because loadStream returned null.
     * videoPlayer.currentStream is not replaced here: the loaded token only supplies the URI to
     * open.
     */
    protected void onStreamReady(SFRStream token) {
        // Handle errors
        if (this.loadError != null) {
            if (this.videoPlayer.viewListener != null) {
                this.videoPlayer.viewListener.onError(token, this.loadError);
            }
            return;
        }

        // Skip if the task was cancelled
        if (this.isCancelled()) {
            return;
        }

        try {
            // Load video
            Uri videoUri = Uri.parse(token.getToken());
            // A failure here is passed to the listener. STEP3 comes from
            // onPrepared.
            this.videoPlayer.openUri(videoUri, token, new RetryTimerTask(this, token));

        } catch (Exception e) {
            // Error
            if (this.videoPlayer.viewListener != null) {
                this.videoPlayer.viewListener.onError(token, e);
            }
        }
    }
}
