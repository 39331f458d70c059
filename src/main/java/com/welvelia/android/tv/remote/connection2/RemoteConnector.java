/*
 * Connects a RemoteControl and reports the outcome to a RemoteControlListener as a DecoderType,
 * with NONE on every error path. A temporary RemoteListener registered with RCServiceAbs waits for
 * the result, and a static flag stops overlapping requests from calling remote.connect twice.
 */
package com.welvelia.android.tv.remote.connection2;

import android.content.Context;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.remote.connection.ConnectionManager.ConnectionState;
import com.welvelia.android.tv.remote.callback.RemoteListener;
import com.welvelia.android.tv.remote.service.RCServiceAbs;
import com.welvelia.android.tv.service.RemoteControl.RemoteControlException;
import com.welvelia.android.tv.service.RemoteControl.RemoteControlListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteConnector {
	private static final Logger logger = LoggerFactory.getLogger(RemoteConnector.class);
	
	/**
	 * Shared by all connect calls: set when remote.connect is issued and cleared by any callback
	 * or failure, so overlapping calls only add listeners.
	 */
	private static boolean connecting = false;
	
	public static void connect(final Context context, final RemoteControl remote, final RemoteControlListener listener){
		// Without Wi-Fi the caller gets NONE at once and any pending flag is cleared.
		if(com.welvelia.android.util.network.NetworkUtils.isWifiConnected(context)) {
			RemoteListener _l = null;
			try {
				if(remote.isConnected()) {
					connecting = false;
					// When already connected, the current decoder type is reported directly and no
					// listener is registered.
					listener.onDecoderChanged(remote.getDecoderType());
				} else {
					_l = createCallback(context, remote, listener);
					// The listener is registered before connect is called, so a state change
					// raised during the connect is not missed.
					RCServiceAbs.addListeners(_l, null);
					if(!connecting){ 
						connecting = true;
						remote.connect();
					}
				}
			} catch (RemoteControlException e) {
				connecting = false;
				RCServiceAbs.removeListeners(_l, null);
				listener.onDecoderChanged(DecoderType.NONE);
			}
		} else {
    		connecting = false;
    		listener.onDecoderChanged(DecoderType.NONE);
		}
	}
	
	private static RemoteListener createCallback(final Context context, final RemoteControl remote, final RemoteControlListener listener) {
		RemoteListener _callback = new RemoteListener() {
			@Override
			public void onStateChanged(final ConnectionState state) {
				// Each handled state clears the flag and unregisters this listener before
				// reporting. Connected-like states report the remote's decoder type, while errors
				// and DISCONNECTED report NONE. Any state not listed leaves the listener
				// registered.
				switch (state) {
					case CONNECTED:
					case CONNECTION:
					case SEARCH_BLOCKED_MULTIPLE_FOUND:
						connecting = false;
						RCServiceAbs.removeListeners(this, null);
                    	if(listener!= null) listener.onDecoderChanged(remote.getDecoderType());
						break;
					case SEARCH_ERROR_NO_RESPONSE:
					case SEARCH_ERROR_ONLY_NETGEM_FOUND:
					case CONNECTION_ERROR_NO_NETWORK:
					case CONNECTION_ERROR_WIFI_SIGNAL_LOW:
					case CONNECTION_ERROR_INVALID_SUBNET:
					case CONNECTION_ERROR_TIMEOUT:
					case CONNECTION_ERROR_INVALID_FIRMWARE_MAX:
					case CONNECTION_ERROR_INVALID_FIRMWARE_MIN:
					case CONNECTION_ERROR_STB:
					case DISCONNECTED:
						connecting = false;
						RCServiceAbs.removeListeners(this, null);
                    	if(listener!= null) listener.onDecoderChanged(DecoderType.NONE);
						break;
				}
			}
			@Override
			public void onDeviceFound(String ipAddress, DecoderType decoderType) {
			}
			@Override
			public void onDeviceLost(String ipAddress, DecoderType decoderType) {
			}
			@Override
			public void onDeviceError(String ipAddress, DecoderType decoderType) {
				connecting = false;
				RCServiceAbs.removeListeners(this, null);
                if(listener!= null) listener.onDecoderChanged(DecoderType.NONE);
			}
		};
		return _callback;
	}
}
