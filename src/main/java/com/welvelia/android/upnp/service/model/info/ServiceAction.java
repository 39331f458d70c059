/*
 * ActionBase subtype with no members beyond the inherited definition handling.
 */
package com.welvelia.android.upnp.service.model.info;

public class ServiceAction extends ActionBase {

	private static final long serialVersionUID = 1L;

	public ServiceAction() {
	}

}
