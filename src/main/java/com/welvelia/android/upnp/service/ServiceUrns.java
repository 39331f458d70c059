/*
 * Extends Device with three service URN strings fixed at construction by a single flag, which
 * selects service-type or service-ID naming for ConnectionManager, AVTransport and
 * RenderingControl.
 */
package com.welvelia.android.upnp.service;

import com.welvelia.android.model.Device;

public class ServiceUrns extends Device {

	// === Static data =========================================
	
	private static final long serialVersionUID = 1L;
	private static final String TAG = ServiceUrns.class.getSimpleName();
	
	// === Instance data =======================================
	
	// -- Device declarations ----------------------------------

	private final boolean useUpnpV1;

	private String connectionManagerUrn;
	private String avTransportUrn;
	private String renderingControlUrn;

	// === Implementation ======================================

	// -- UPnP device initialization ---------------------------
	
	public ServiceUrns(final Device deviceInfo, final boolean v1Only) {
		// Device state comes from the given Device through the parent constructor before any URN
		// is chosen.
		super(deviceInfo);
		
		useUpnpV1 = v1Only;
		
		// Service type URNs or service ID URNs, depending on the flag
		if (useUpnpV1) {
			connectionManagerUrn = "urn:schemas-upnp-org:service:ConnectionManager";
			avTransportUrn = "urn:schemas-upnp-org:service:AVTransport";
			renderingControlUrn = "urn:schemas-upnp-org:service:RenderingControl";			
		} else {
			connectionManagerUrn = "urn:upnp-org:serviceId:ConnectionManager";
			avTransportUrn = "urn:upnp-org:serviceId:AVTransport";
			renderingControlUrn = "urn:upnp-org:serviceId:RenderingControl";						
		}
	}
}
