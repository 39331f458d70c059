// Stand-in for ExoPlayer r1.x's TextRenderer: receives the cues to show.
package com.google.android.exoplayer.text;

import java.util.List;

public interface TextRenderer {
    void onCues(List<Cue> cues);
}
