// Stand-in for Google Play services' CastDevice (not served here): a cast receiver on the network, carried in the
// extras of its media route.
package com.google.android.gms.cast;

import android.os.Bundle;

public final class CastDevice {

    private static final String EXTRA = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String deviceId;
    private final String friendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    /**
     * Reads two string extras, the key plus ".id" and plus ".name". Google Play services reads one
     * parcelable CastDevice under the key itself.
     */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(EXTRA + ".id") == null) {
            return null;
        }
        return new CastDevice(extras.getString(EXTRA + ".id"), extras.getString(EXTRA + ".name"));
    }

    public void putInBundle(Bundle bundle) {
        bundle.putString(EXTRA + ".id", deviceId);
        bundle.putString(EXTRA + ".name", friendlyName);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CastDevice && deviceId.equals(((CastDevice) o).deviceId);
    }

    @Override
    public int hashCode() {
        return deviceId.hashCode();
    }
}
