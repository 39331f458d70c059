/*
 * A ModeStore backed by the device's music stream through AudioManager: getMode gives the maximum
 * step, getFallbackMode the current step, and setMode sets a step.
 */
package com.welvelia.android.tv.root.helpers;

import android.media.AudioManager;

public class SystemVolumeController implements ModeStore {

    private final AudioManager audioManager;

    public SystemVolumeController(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public int getFallbackMode() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public int getMode() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void setMode(int mode) {
        // Flag 0 changes the volume without showing the system volume UI or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mode, 0);
    }
}
