// Stand-in for Google Play services' cast framework Session (not served here): a connection to a receiver.
package com.google.android.gms.cast.framework;

public abstract class Session {
}
