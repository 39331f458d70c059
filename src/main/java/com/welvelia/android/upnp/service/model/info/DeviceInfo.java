/*
 * ServiceBase subtype, parent of DeviceIcon and ServiceStateVariable, adding no members.
 */
package com.welvelia.android.upnp.service.model.info;

public class DeviceInfo extends ServiceBase {

	private static final long serialVersionUID = 1L;

	public DeviceInfo() {
	}
}
