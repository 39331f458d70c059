/*
 * Keeps ordered lists of services and variables that grow by appending; ServiceSession carries one
 * of these.
 */
package com.welvelia.android.upnp.service.model;

import com.welvelia.android.upnp.service.model.info.ServiceBase;
import com.welvelia.android.upnp.service.model.variable.VariableBase;

import java.util.LinkedList;
import java.util.List;

public class ServiceDescriptor {

	private final List<ServiceBase> services;

	private final List<VariableBase> variables;

	public ServiceDescriptor() {
		
		services = new LinkedList<ServiceBase>();

		variables = new LinkedList<VariableBase>();
	}

	/**
	 * Returns the internal list itself, not a copy, so changes made through it show up in later
	 * reads.
	 */
	public List<ServiceBase> getServices() {
		return services;
	}
	
	/**
	 * Appends in call order; LinkedList accepts duplicates and null.
	 */
	public void addService(final ServiceBase  service) {
		services.add(service);
	}

	public List<VariableBase> getVariables() {
		return variables;
	}
	
	public void addVariable(final VariableBase  variable) {
		variables.add(variable);
	}

}
