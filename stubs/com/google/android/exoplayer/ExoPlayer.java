// Stand-in for ExoPlayer r1.x's player (com.google.android.exoplayer.ExoPlayer): it prepares its renderers on a
// playback thread, then moves through PREPARING, BUFFERING and READY (ENDED when a known duration is played out,
// IDLE on stop or error), and keeps a clock for the position. It decodes and shows nothing.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    public static final int TRACK_DISABLED = -1;
    private static final long UNKNOWN_TIME = -1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayer();
        }
    }

    private final Handler eventHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final HandlerThread playbackThread = new HandlerThread("ExoPlayer:Playback");
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /** Token of the running preparation; stop and release clear it so that its late events are dropped. */
    private volatile Object preparation;
    private volatile int state = STATE_IDLE;
    private volatile boolean playWhenReady;
    private volatile long durationMs = UNKNOWN_TIME;
    private volatile long positionMs;
    /** Clock time at which positionMs was taken while playing, -1 while the clock stands. */
    private volatile long clockStartMs = -1;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            changeState(STATE_ENDED);
        }
    };

    private ExoPlayer() {
        playbackThread.start();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public Looper getPlaybackLooper() {
        return playbackThread.getLooper();
    }

    public void prepare(final TrackRenderer... renderers) {
        final Object run = new Object();
        preparation = run;
        positionMs = 0;
        durationMs = UNKNOWN_TIME;
        post(run, STATE_PREPARING, null);
        new Handler(playbackThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                long durationUs = UNKNOWN_TIME;
                try {
                    for (TrackRenderer renderer : renderers) {
                        durationUs = Math.max(durationUs, renderer.prepare());
                    }
                } catch (ExoPlaybackException e) {
                    post(run, STATE_IDLE, e);
                    return;
                }
                durationMs = durationUs == UNKNOWN_TIME ? UNKNOWN_TIME : durationUs / 1000;
                post(run, STATE_BUFFERING, null);
                post(run, STATE_READY, null);
            }
        });
    }

    /** Moves to a state on the event thread, first reporting the error if there is one. */
    private void post(final Object run, final int newState, final ExoPlaybackException error) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (preparation != run) {
                    return;
                }
                if (error != null) {
                    preparation = null;
                    for (Listener listener : listeners) {
                        listener.onPlayerError(error);
                    }
                }
                changeState(newState);
            }
        });
    }

    private void changeState(int newState) {
        positionMs = getCurrentPosition();
        state = newState;
        runClock();
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, newState);
        }
    }

    private void runClock() {
        eventHandler.removeCallbacks(end);
        clockStartMs = state == STATE_READY && playWhenReady ? SystemClock.elapsedRealtime() : -1;
        if (clockStartMs >= 0 && durationMs != UNKNOWN_TIME) {
            eventHandler.postDelayed(end, Math.max(0, durationMs - positionMs));
        }
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            this.playWhenReady = playWhenReady;
            runClock();
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
                listener.onPlayWhenReadyCommitted();
            }
        }
    }

    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        if (state == STATE_ENDED) {
            changeState(STATE_READY);
        } else {
            runClock();
        }
    }

    public long getCurrentPosition() {
        long position = clockStartMs < 0 ? positionMs : positionMs + SystemClock.elapsedRealtime() - clockStartMs;
        return durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
    }

    /** Duration in ms, or -1 when the sources don't know it (live). */
    public long getDuration() {
        return durationMs;
    }

    /** Nothing is buffered ahead in this stand-in: everything counts as buffered once READY. */
    public int getBufferedPercentage() {
        return state == STATE_READY || state == STATE_ENDED ? 100 : 0;
    }

    /** The stand-in renderers show no surface and play no sound, so their messages (surface, volume) change nothing. */
    public void sendMessage(TrackRenderer target, int messageType, Object message) {
    }

    public void blockingSendMessage(TrackRenderer target, int messageType, Object message) {
    }

    /** The stand-in renderers decode nothing, so the track choice changes nothing. */
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
    }

    public void stop() {
        preparation = null;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state != STATE_IDLE) {
                    changeState(STATE_IDLE);
                }
            }
        });
    }

    public void release() {
        preparation = null;
        eventHandler.removeCallbacks(end);
        clockStartMs = -1;
        state = STATE_IDLE;
        playbackThread.quit();
    }
}
