/*
 * Serializable name/value string pair with getters and setters; both values start null, and
 * ServiceDefinition holds an ordered list of them that ServiceMetadata.getProperties returns.
 */
package com.welvelia.android.upnp.service.model;

import java.io.Serializable;

public class ServiceProperty implements Serializable {

	// === Static data =========================================

	private static final long serialVersionUID = 1L;
	

	// === Instance data =======================================

	private String name;
	private String value;


	// === Implementation ======================================

	public ServiceProperty() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
