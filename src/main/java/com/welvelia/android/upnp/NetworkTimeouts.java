/*
 * Global mutable connect and read timeouts in milliseconds. Both default to 30 seconds, and
 * SoapCall reads them for each connection.
 */
package com.welvelia.android.upnp;

public final class NetworkTimeouts {

    public static int connectTimeout = 30 * 1000;

    public static int readTimeout = 30 * 1000;

}
