/*
 * Acts as the prepare timeout armed by PlaybackLoadTask, and VideoPlayer's Timer runs it off the
 * main thread. While the load task has retries left it hands off to RetryPlaybackTask; otherwise
 * it reports readStreamError for the loaded stream to the player's listener, if one is set.
 */
package com.welvelia.android.tv.root.data.source;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import java.util.TimerTask;

class RetryTimerTask extends TimerTask {

    final PlaybackLoadTask loadTask;
    final SFRStream stream;

    RetryTimerTask(PlaybackLoadTask currentTask, SFRStream stream) {
        this.loadTask = currentTask;
        this.stream = stream;
    }

    @Override
    public void run() {
        if (this.loadTask.retryCount > 0) {

            RetryPlaybackTask resetTask = new RetryPlaybackTask(this);
            resetTask.executeOnExecutor(Executors2.defaultExecutor);

        } else if (this.loadTask.videoPlayer.viewListener != null) {
            this.loadTask.videoPlayer.viewListener.onError(
                    stream,
                    new ServiceException(ServiceException.readStreamError));
        }
    }
}
