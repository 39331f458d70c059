/*
 * Extends DeviceInfo, not the variable hierarchy, and declares no members.
 */
package com.welvelia.android.upnp.service.model.info;

public class ServiceStateVariable extends DeviceInfo {

	private static final long serialVersionUID = 1L;

	public ServiceStateVariable() {
	}
}
