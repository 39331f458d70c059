// Stand-in for ExoPlayer r1.x's Allocator: the stand-in sources keep no sample buffers.
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
