// Stand-in for ExoPlayer r1.x's Id3Parser: handed to the metadata renderer, which reads no samples, so nothing is
// ever given to it to parse.
package com.google.android.exoplayer.metadata;

public final class Id3Parser {
}
