/*
 * DeviceInfo subtype with no fields or behavior beyond what it inherits.
 */
package com.welvelia.android.upnp.service.model.info;

public class DeviceIcon extends DeviceInfo {

	private static final long serialVersionUID = 1L;

	public DeviceIcon() {
	}
}
