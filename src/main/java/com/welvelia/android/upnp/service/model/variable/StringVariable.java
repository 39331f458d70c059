/*
 * TypedVariable subtype with no members beyond those inherited from VariableBase.
 */
package com.welvelia.android.upnp.service.model.variable;

public class StringVariable extends TypedVariable {

	private static final long serialVersionUID = 1L;

	public StringVariable() {
	}

}
