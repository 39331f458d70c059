/*
 * Common parent of the info types; it inherits setDefinition and the getters from ServiceMetadata
 * unchanged.
 */
package com.welvelia.android.upnp.service.model.info;

import com.welvelia.android.upnp.service.model.ServiceMetadata;

public class ServiceBase extends ServiceMetadata {

	private static final long serialVersionUID = 1L;

	public ServiceBase() {
	}

}
