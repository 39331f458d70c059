// Stand-in for Google Play services' GoogleCloudMessaging (not served here): the token scope of push messages.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
