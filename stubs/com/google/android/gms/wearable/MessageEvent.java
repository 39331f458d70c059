// Stand-in for Google Play services' wearable MessageEvent (not served here): a message from another node.
package com.google.android.gms.wearable;

public interface MessageEvent {
}
