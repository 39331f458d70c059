/*
 * ExtendedVariable subtype that declares no members of its own.
 */
package com.welvelia.android.upnp.service.model.variable;

public class BooleanVariable extends ExtendedVariable {

	private static final long serialVersionUID = 1L;

	public BooleanVariable() {
	}

}
