/*
 * TypedVariable subtype that inherits everything and defines nothing new.
 */
package com.welvelia.android.upnp.service.model.variable;

public class RangeVariable extends TypedVariable {

	private static final long serialVersionUID = 1L;

	public RangeVariable() {
	}

}
