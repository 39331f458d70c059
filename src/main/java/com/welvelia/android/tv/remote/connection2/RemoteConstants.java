/*
 * Fixed defaults for the remote connection: ASYNC mode, local cache on, forced refresh off and
 * automatic reconnection on.
 */
package com.welvelia.android.tv.remote.connection2;

public class RemoteConstants{
	public enum ConnectionMode {
		ASYNC,
		AUTOBAHN
	}
	
	public static final ConnectionMode DEFAULT_MODE = ConnectionMode.ASYNC; 
	public static final Boolean USE_LOCAL_CACHE = true;
	public static final Boolean FORCE_REFRESH = false;
	public static final Boolean AUTO_RECONNECT = true;
}
