// Stand-in for Google Play services' MediaQueueItem (not served here): only named by callbacks.
package com.google.android.gms.cast;

public final class MediaQueueItem {
}
