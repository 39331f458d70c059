// Stand-in for ExoPlayer r1.x's TtmlParser: handed to the text renderer, which reads no samples, so nothing is
// ever given to it to parse.
package com.google.android.exoplayer.text.ttml;

public final class TtmlParser {
}
