/*
 * Subtype of ActionBase that adds no fields or behavior of its own.
 */
package com.welvelia.android.upnp.service.model.info;

public class ActionArgument extends ActionBase {

	private static final long serialVersionUID = 1L;

	public ActionArgument() {
	}
}
