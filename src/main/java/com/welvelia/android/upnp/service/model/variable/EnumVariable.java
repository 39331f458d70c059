/*
 * TypedVariable subtype adding nothing to the inherited definition handling.
 */
package com.welvelia.android.upnp.service.model.variable;

public class EnumVariable extends TypedVariable {

	private static final long serialVersionUID = 1L;

	public EnumVariable() {
	}

}
