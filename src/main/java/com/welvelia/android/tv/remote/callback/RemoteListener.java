/*
 * Callbacks for connection-state changes and for device found, lost and error events tagged with
 * an address and decoder type; RemoteConnector and NcBoxConnection register implementations
 * through RCServiceAbs.
 */
package com.welvelia.android.tv.remote.callback;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.remote.connection.ConnectionManager.ConnectionState;

public interface RemoteListener {
	void onStateChanged(ConnectionState state);
	void onDeviceFound(String ipAddress, DecoderType decoderType);
	void onDeviceLost(String ipAddress, DecoderType decoderType);
	void onDeviceError(String ipAddress, DecoderType decoderType);
}
