// Stand-in for ExoPlayer r1.x's Cue: one subtitle cue as the text renderer hands it on.
package com.google.android.exoplayer.text;

import android.text.Layout;

public class Cue {
    public CharSequence text;
    public float line;
    public float position;
    public Layout.Alignment textAlignment;
    public float size;
}
