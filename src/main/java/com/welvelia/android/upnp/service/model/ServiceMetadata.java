/*
 * Wraps a ServiceDefinition and reads fields from it; subclasses extend setDefinition or add
 * getters over the same stored definition.
 */
package com.welvelia.android.upnp.service.model;

import java.io.Serializable;
import java.util.List;

public class ServiceMetadata implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = ServiceMetadata.class.getSimpleName();

	protected ServiceDefinition definition;

	public ServiceMetadata() {
	}

	/**
	 * The definition is stored before it is checked, so a null upnpClass leaves it replaced even
	 * though MissingPropertyException is thrown; a null argument throws NullPointerException.
	 */
	public void setDefinition(ServiceDefinition definition) throws MissingPropertyException {
		this.definition = definition;

		if (this.definition.type == null) {
		}

		if (this.definition.category == null) {
		}

		if (this.definition.namespace == null) {
		}

		// Only the UPnP class is mandatory
		if (this.definition.upnpClass == null) {
			throw new MissingPropertyException("upnpClazz");
		}

		if (this.definition.readOnly == null) {
		}
		
	}

    public ServiceDefinition getDefinition() {
        return definition;
    }

	/**
	 * Before any setDefinition call, definition is null and these getters throw
	 * NullPointerException.
	 */
	public String getType() {
		return definition.type;
	}

	public String getNamespace() {
		return definition.namespace;
	}

	public UpnpClass getUpnpClass() {
		return definition.upnpClass;
	}

	public List<ServiceProperty> getProperties() {
		return definition.properties;
	}
}
