/*
 * VariableBase subtype with no members; IntegerVariable builds on it.
 */
package com.welvelia.android.upnp.service.model.variable;

public class ListVariable extends VariableBase {

	private static final long serialVersionUID = 1L;

	public ListVariable() {
	}

}
