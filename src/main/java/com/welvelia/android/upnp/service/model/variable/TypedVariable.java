/*
 * VariableBase subtype, parent of EnumVariable, RangeVariable and StringVariable, adding no
 * members.
 */
package com.welvelia.android.upnp.service.model.variable;

public class TypedVariable extends VariableBase {

	private static final long serialVersionUID = 1L;

	public TypedVariable() {
	}

}
