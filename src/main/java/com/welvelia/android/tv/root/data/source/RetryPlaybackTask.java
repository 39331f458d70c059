/*
 * Performs a prepare-timeout retry for a seek. The background step does nothing, so
 * resetAndRestart runs in onPostExecute on the main thread. There it releases ShareCast content,
 * rebuilds the player's view in its stored container, and repeats the original load task's seek
 * with one fewer retry.
 */
package com.welvelia.android.tv.root.data.source;

import android.os.AsyncTask;

class RetryPlaybackTask extends AsyncTask<Void, Void, Void> {

    final RetryTimerTask retryTimer;

    RetryPlaybackTask(RetryTimerTask timerTask) {
        this.retryTimer = timerTask;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return noOpBackground(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        resetAndRestart(aVoid);
    }

    protected void resetAndRestart(Void result) {
        // Clear cached stream
        this.retryTimer.loadTask.videoPlayer.clearCachedStream();

        // Restart playback (current stream)
        this.retryTimer.loadTask.videoPlayer.attachView(this.retryTimer.loadTask.videoPlayer.container);

        this.retryTimer.loadTask.videoPlayer.seekWithRetry(
                this.retryTimer.loadTask.seekPositionMs, this.retryTimer.loadTask.retryCount - 1);
    }

    protected Void noOpBackground(Void... params) {
        return null;
    }
}
