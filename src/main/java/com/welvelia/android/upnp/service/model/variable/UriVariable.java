/*
 * Direct VariableBase subtype with only inherited definition handling.
 */
package com.welvelia.android.upnp.service.model.variable;

public class UriVariable extends VariableBase {

	private static final long serialVersionUID = 1L;

	public UriVariable() {
	}

}
