/*
 * Extends ListVariable rather than TypedVariable and declares no members.
 */
package com.welvelia.android.upnp.service.model.variable;

public class IntegerVariable extends ListVariable {

	private static final long serialVersionUID = 1L;

	public IntegerVariable() {
	}

}
