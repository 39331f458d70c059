// Stand-in for Google Play services' cast framework SessionManager (not served here): holds the cast session of
// the selected route.
package com.google.android.gms.cast.framework;

public class SessionManager {

    CastSession currentSession;

    public CastSession getCurrentCastSession() {
        return currentSession;
    }
}
