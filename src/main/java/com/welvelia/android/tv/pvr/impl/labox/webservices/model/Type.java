package com.welvelia.android.tv.pvr.impl.labox.webservices.model;

import d.b.b_2;
import d.b.c_2;

public enum Type {

	NOT_STARTED("NotStarted"),
	IN_PROGRESS("InProgress"),
	FINISHED("Finished");

	private static final b_2 LOG_TAG =  c_2.a(Type.class);

	private String type;

	Type(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}

	/**
	 * Case-sensitive match on the wire string, so "inprogress" returns null. Null or unknown input
	 * also returns null.
	 */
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
