// Stand-in for ExoPlayer r1.x's BehindLiveWindowException: a live position that fell out of the window.
package com.google.android.exoplayer;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {
}
