/*
 * ServiceBase subtype that overrides setDefinition to look at the timestamp after the inherited
 * checks.
 */
package com.welvelia.android.upnp.service.model.info;

import com.welvelia.android.upnp.service.model.MissingPropertyException;
import com.welvelia.android.upnp.service.model.ServiceDefinition;

public class EventSubscription extends ServiceBase {

	private static final long serialVersionUID = 1L;
	private static final String TAG = EventSubscription.class.getSimpleName();

	public EventSubscription() {
	}

	@Override
	public void setDefinition(ServiceDefinition definition) throws MissingPropertyException {
		// Runs first, so a null upnpClass throws before the timestamp is read, and the definition
		// is already stored either way.
		super.setDefinition(definition);
		
		if (definition.timestamp == null) {
		}
	}
}
