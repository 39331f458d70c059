// Stand-in for ExoPlayer r1.x's TransferListener: the stand-in data sources report no transfers.
package com.google.android.exoplayer.upstream;

public interface TransferListener {
}
