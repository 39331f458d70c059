/*
 * Volume slider with 21 steps (0 to 20). Each step maps to 5 volume units on the remote
 * controller. It sends at most one user change per second and holds back updates while the thumb
 * is dragged, and releasing the thumb replays the final position as a user change. confirmVolume
 * lets the owner acknowledge a volume reported back, resending the slider value if it has moved
 * since the last send.
 */
package com.welvelia.android.mobiletv.rc.view.footer;

import android.content.Context;
import android.util.AttributeSet;

import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.mobiletv.enabler.theme.seekbar.SFRSeekBar;
import com.welvelia.android.tv.remote.error.RemoteException;

public class VerticalVolumeView extends SFRSeekBar implements SFRSeekBar.OnSeekChangeListener {

    /**
     * Volume last sent and not yet confirmed; null means the next user change is sent at once,
     * bypassing the one-second throttle.
     */
    private Integer lastSentVolume = null;
    private long lastSentTime = 0;
    private boolean dragging = false;
    private VolumeListener listener = null;

    public VerticalVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnSeekChangeListener((SFRSeekBar.OnSeekChangeListener)this);
        setMaxValue(20);
    }

    @Override
    public final void onProgressChanged(int progress, boolean fromUser) {
        if (!dragging) {
            if (fromUser) {
                if (lastSentVolume == null || System.currentTimeMillis() - lastSentTime > 1000) {
                    sendVolume(progress * 5);
                }
            }

            if (listener != null) {
                int max = getMaxValue();
                if (max > 0) {
                    // Scales the step to 0–100 for the listener; for example, step 7 of 20 gives
                    // 35.
                    int volume = getValue() * 100 / max;
                    listener.onVolumeChanged(volume);
                }
            }
        }
    }

    private void sendVolume(int volume) {
        try {
            // A failure is swallowed, but the volume and time below are still recorded, so the
            // throttle and confirmVolume treat it as sent.
            SFRTVApplication.getInstance().getRemoteController().setVolume(volume);
        } catch(RemoteException e) {
            // ignored
        }
        lastSentVolume = volume;
        lastSentTime = System.currentTimeMillis();
    }

    public final void setVolume(int volume) {
        // Integer division drops the remainder; for example, 37 becomes step 7.
        setValue(volume / 5);
        lastSentVolume = null;
    }

    public final void setListener(VolumeListener listener) {
        this.listener = listener;
    }

    public final void confirmVolume(int volume) {
        if (lastSentVolume != null && volume == lastSentVolume) {
            int newVolume = getValue() * 5;
            if (newVolume != volume) {
                sendVolume(newVolume);
            } else {
                lastSentVolume = null;
            }
        }
    }

    public interface VolumeListener {
        void onVolumeChanged(int volume);
    }

    @Override
    public final void onTrackingStarted() {
        dragging = true;
    }

    @Override
    public final void onTrackingStopped(SFRSeekBar seekBar) {
        dragging = false;
        onProgressChanged(seekBar.getValue(), true);
    }
}
