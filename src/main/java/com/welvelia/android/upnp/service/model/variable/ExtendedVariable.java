/*
 * VariableBase subtype; parent of BooleanVariable, ReadOnlyVariable and WritableVariable, adding
 * no members.
 */
package com.welvelia.android.upnp.service.model.variable;

public class ExtendedVariable extends VariableBase {

	private static final long serialVersionUID = 1L;

	public ExtendedVariable() {
	}

}
