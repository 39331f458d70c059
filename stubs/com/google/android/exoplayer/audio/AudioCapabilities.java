// Stand-in for ExoPlayer r1.x's AudioCapabilities: the stand-in audio renderer plays nothing, so no output is asked.
package com.google.android.exoplayer.audio;

import android.content.Context;

public final class AudioCapabilities {
    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
