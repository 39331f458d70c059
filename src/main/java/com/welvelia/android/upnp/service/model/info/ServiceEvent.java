/*
 * ServiceBase subtype that relies wholly on inherited definition handling.
 */
package com.welvelia.android.upnp.service.model.info;

public class ServiceEvent extends ServiceBase {

	private static final long serialVersionUID = 1L;

	public ServiceEvent() {
	}
}
