/*
 * Three progress states keyed by wire strings such as "InProgress". getValueOf matches them
 * exactly and case-sensitively, and returns null for null or unknown text.
 */
package com.welvelia.android.tv.pvr.impl.labox.webservices.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum Type {

	NOT_STARTED("NotStarted"),
	IN_PROGRESS("InProgress"),
	FINISHED("Finished");

	private static final Logger LOG_TAG =  LoggerFactory.getLogger(Type.class);

	private String type;

	Type(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}

	public static Type getValueOf(String value) {
		Type typeEnum = null;
		try {
			if (value != null) {
				Type[] values = Type.values();
				for (Type val : values) {
					if (val.type.equals(value)) {
						typeEnum = val;
						break;
					}
				}
			}
		}
		catch (Exception e) {
		}
		return typeEnum;
	}
}
