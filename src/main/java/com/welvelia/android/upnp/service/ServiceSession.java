/*
 * Holds one ServiceDescriptor together with three paging counts set by callers; only the
 * descriptor can be read back, and the counts start at zero.
 */
package com.welvelia.android.upnp.service;

import com.welvelia.android.upnp.service.model.ServiceDescriptor;

public class ServiceSession {

	/**
	 * Null until setDescriptor is called.
	 */
	private ServiceDescriptor descriptor;
	private int startIndex;
	private int count;
	private int totalMatches;

	public ServiceDescriptor getDescriptor() {
		return descriptor;
	}
	public void setDescriptor(ServiceDescriptor descriptor) {
		this.descriptor = descriptor;
	}
	
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	public void setCount(int count) {
		this.count = count;
	}	
	public void setTotalMatches(int totalMatches) {
		this.totalMatches = totalMatches;
	}
}
