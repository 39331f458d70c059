/*
 * Shared ServiceBase subtype for ActionArgument and ServiceAction, adding nothing itself.
 */
package com.welvelia.android.upnp.service.model.info;

public class ActionBase extends ServiceBase {

	private static final long serialVersionUID = 1L;

	public ActionBase() {
	}
}
