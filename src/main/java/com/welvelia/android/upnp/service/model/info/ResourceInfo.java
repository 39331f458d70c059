/*
 * ServiceBase subtype adding no members; IconInfo extends it.
 */
package com.welvelia.android.upnp.service.model.info;

public class ResourceInfo extends ServiceBase {

	private static final long serialVersionUID = 1L;

	public ResourceInfo() {
	}
}
