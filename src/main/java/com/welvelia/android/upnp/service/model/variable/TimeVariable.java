/*
 * Direct VariableBase subtype that declares nothing of its own.
 */
package com.welvelia.android.upnp.service.model.variable;

public class TimeVariable extends VariableBase {

	private static final long serialVersionUID = 1L;

	public TimeVariable() {
	}

}
