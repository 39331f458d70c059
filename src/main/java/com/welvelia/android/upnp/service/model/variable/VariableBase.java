/*
 * Root of the variable types; ServiceDescriptor stores its instances.
 */
package com.welvelia.android.upnp.service.model.variable;

import com.welvelia.android.upnp.service.model.ServiceMetadata;

public class VariableBase extends ServiceMetadata {

	private static final long serialVersionUID = 1L;
	private static final String TAG = VariableBase.class.getSimpleName();

	public VariableBase() {
	}

	/**
	 * Reads the definition's summary field, not its description field; throws NullPointerException
	 * before setDefinition.
	 */
	public String getDescription() {
		return definition.summary;
	}
}
