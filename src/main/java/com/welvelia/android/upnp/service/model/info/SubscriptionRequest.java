/*
 * Like RenewableSubscription but also tests size: setDefinition reads maxSize, timestamp, expiry,
 * size and serviceId after the inherited step.
 */
package com.welvelia.android.upnp.service.model.info;

import com.welvelia.android.upnp.service.model.MissingPropertyException;
import com.welvelia.android.upnp.service.model.ServiceDefinition;

public class SubscriptionRequest extends ServiceBase {

	private static final long serialVersionUID = 1L;
	private static final String TAG = SubscriptionRequest.class.getSimpleName();

	public SubscriptionRequest() {
	}

	@Override
	public void setDefinition(ServiceDefinition definition) throws MissingPropertyException {
		// The inherited call stores the definition and enforces a non-null upnpClass before these
		// fields are read.
		super.setDefinition(definition);

		if (definition.maxSize == null) {
		}

		if (definition.timestamp == null) {
		}

		if (definition.expiry == null) {
		}

		if (definition.size == null) {
		}
		
		if (definition.serviceId == null) {
		}
	}
}
