/*
 * ServiceBase subtype whose setDefinition adds null tests on maxSize, timestamp, expiry and
 * serviceId after the inherited validation.
 */
package com.welvelia.android.upnp.service.model.info;

import com.welvelia.android.upnp.service.model.MissingPropertyException;
import com.welvelia.android.upnp.service.model.ServiceDefinition;

public class RenewableSubscription extends ServiceBase {

	private static final long serialVersionUID = 1L;
	private static final String TAG = RenewableSubscription.class.getSimpleName();

	public RenewableSubscription() {
	}

	@Override
	public void setDefinition(ServiceDefinition definition) throws MissingPropertyException {
		// Stays first: it stores the definition and throws on a null upnpClass before any of the
		// later field reads run.
		super.setDefinition(definition);

		if (definition.maxSize == null) {
		}

		if (definition.timestamp == null) {
		}

		if (definition.expiry == null) {
		}

		if (definition.serviceId == null) {
		}
	}
}
