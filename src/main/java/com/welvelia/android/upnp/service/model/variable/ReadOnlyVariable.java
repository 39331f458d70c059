/*
 * ExtendedVariable subtype that adds no fields, methods or checks.
 */
package com.welvelia.android.upnp.service.model.variable;

public class ReadOnlyVariable extends ExtendedVariable {

	private static final long serialVersionUID = 1L;

	public ReadOnlyVariable() {
	}

}
