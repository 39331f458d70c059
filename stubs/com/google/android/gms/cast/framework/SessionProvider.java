// Stand-in for Google Play services' cast framework SessionProvider (not served here): only named by
// OptionsProvider.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
