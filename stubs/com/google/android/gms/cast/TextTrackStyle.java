// Stand-in for Google Play services' TextTrackStyle (not served here): only named by a callback.
package com.google.android.gms.cast;

public final class TextTrackStyle {
}
