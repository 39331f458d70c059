/*
 * Checked exception whose message is "Missing property: " plus the given name.
 */
package com.welvelia.android.upnp.service.model;

public class MissingPropertyException extends Exception {

	private static final long serialVersionUID = 1L;

	public MissingPropertyException(final String propertyName) {
		super("Missing property: " + propertyName);
	}

}
