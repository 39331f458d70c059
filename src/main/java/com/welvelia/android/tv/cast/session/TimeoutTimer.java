/*
 * One-shot timeout: start schedules the callback once after the type's duration on a new
 * java.util.Timer thread, replacing any run still pending, and cancel discards it. The callback
 * runs on that timer thread.
 */
package com.welvelia.android.tv.cast.session;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeoutTimer {

    private static final Logger log = LoggerFactory.getLogger(TimeoutTimer.class);

    private TimerTask timerTask;
    private Timer timer;
    private TimeoutCallback callback;
    private TimeoutType type;

    public enum TimeoutType {

        /**
         * Durations are in milliseconds: 15 s for stream ready and seek, 5 s for stop.
         */
        STREAM_READY(15 * 1000L),

        SEEK(15 * 1000L),

        STOP(5 * 1000L);

        private final long durationMs;

        TimeoutType(long durationMs) {
            this.durationMs = durationMs;
        }

        public long getDuration() {
            return durationMs;
        }

    }

    interface TimeoutCallback {

        void onTimeout();

    }

    public TimeoutTimer(final TimeoutType type, final TimeoutCallback callback) {
        this.type = type;
        this.callback = callback;
    }

    /**
     * Calling start again restarts the full countdown. A null type makes start do nothing.
     */
    public void start() {
        if (type != null) {
            cancel();
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onTimeout();
                    }
                }
            };
            timer.schedule(timerTask, type.getDuration());
        }
    }

    /**
     * Nulling both fields lets cancel and start be called again in any order.
     */
    public void cancel() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timerTask = null;
        timer = null;
    }
}
