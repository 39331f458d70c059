/*
 * Volume variant of MediaProgress. Its scale is the device's maximum music-stream volume, read
 * from AudioManager at construction, and it uses a fixed tint. setValue keeps the base number
 * label except at 0, where it clears the label and shows the mute icon; any other value shows the
 * normal volume icon.
 */
package com.welvelia.android.mobiletv.enabler.media.controller;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.AttributeSet;

import com.welvelia.android.mobiletv.R;

public class VolumeProgress extends MediaProgress {

    private static final int highlightColor = Color.parseColor("#4e78cc");

    public VolumeProgress(final Context context) {
        this(context, null);
    }

    public VolumeProgress(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolumeProgress(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        setMax(maxVolume);
        setTint(highlightColor);
    }

    @Override
    public final void setValue(final int value) {
        super.setValue(value);

        if (value == 0) {
            // Must follow super.setValue, which has just written "0"; clearing it first would be
            // overwritten.
            setLabel("");
            icon.setImageResource(R.drawable.media_controller_volume_mute);
        } else {
            icon.setImageResource(R.drawable.media_controller_volume);
        }
    }
}
