package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.remote.DecoderType;

import java.net.InetAddress;

/**
 * Device Discovery API.
 *
 */
public interface DeviceDiscovery {

	/**
	 * Register to device discovery see {@link DiscoveryListener} .
	 * @param listener device discovery listener.
	 */
	void registerListener(DiscoveryListener listener);

	/**
	 * Device discovery method.
	 *
	 */
	enum DiscoveryMethod {
		/**
		 * Reported with each device passed to onDeviceFound, so a listener can tell which lookup
		 * found that host.
		 */
		DNS,
		AVAHI
	}

	/**
	 * Discovery listener.
	 *
	 */
	interface DiscoveryListener {
		/**
		 * New device found on home network
		 * @param stbtype STB type.
		 * @param hostAddress device host address
		 * @param discoveryMethod device discovery method.
		 */
		void onDeviceFound(DecoderType stbtype, InetAddress hostAddress, DiscoveryMethod discoveryMethod);
	}

}
