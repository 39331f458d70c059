/*
 * ExtendedVariable subtype relying entirely on inherited members.
 */
package com.welvelia.android.upnp.service.model.variable;

public class WritableVariable extends ExtendedVariable {

	private static final long serialVersionUID = 1L;

	public WritableVariable() {
	}

}
