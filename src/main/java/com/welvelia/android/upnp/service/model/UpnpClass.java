/*
 * Serializable holder of a class name and a version string, both null on a new instance; className
 * is set through setClassName, while this class offers no setter for classVersion. ServiceMetadata
 * requires a non-null instance.
 */
package com.welvelia.android.upnp.service.model;

import java.io.Serializable;

public class UpnpClass implements Serializable {

	// === Static data =========================================

	private static final long serialVersionUID = 1L;
	

	// === Instance data =======================================

	private String className;

	private String classVersion;
	
	
	// === Implementation ======================================

	public UpnpClass() {
	}

	public String getClassName() {
		return className;
	}
	
	public void setClassName(String className) {
		this.className = className;
	}
	
	public String getClassVersion() {
		return classVersion;
	}

}
