// Stand-in for Google Play services' wearable Node (not served here): a device of the wearable network.
package com.google.android.gms.wearable;

public interface Node {
}
