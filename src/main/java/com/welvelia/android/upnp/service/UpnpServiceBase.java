/*
 * Device subtype that adds no state or behavior; it is built only from an existing Device, which
 * its constructor hands to the parent constructor.
 */
package com.welvelia.android.upnp.service;

import com.welvelia.android.model.Device;

public class UpnpServiceBase extends Device {

	// === Static data =========================================
	
	private static final long serialVersionUID = 1L;
	private static final String TAG = UpnpServiceBase.class.getSimpleName();
	
	// === Implementation ======================================

	// -- UPnP device initialization ---------------------------
	
	public UpnpServiceBase(final Device deviceInfo) {
		super(deviceInfo);
	}
}
