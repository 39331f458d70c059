/*
 * Recurrence options carried as two-digit strings "00" to "04". getValue and toString return that
 * string. getValueOf maps it back and returns null for null or unmatched input.
 */
package com.welvelia.android.tv.pvr.impl.labox.webservices.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum Periodicity {

	NONE("00"),
	WEEKLY("01"),
	MONDAY_TO_FRIDAY("02"),
	MONDAY_TO_SATURDAY("03"),
	DAILY("04");


	private static final Logger LOG_TAG =  LoggerFactory.getLogger(Periodicity.class);

	private String periodicity;

	Periodicity(String periodicity) {
		this.periodicity = periodicity;
	}

	@Override
	public String toString() {
		return periodicity;
	}

	public String getValue() {
		return periodicity;
	}

	public static Periodicity getValueOf(String value) {
		Periodicity periodicity = null;
		try {
			if (value != null) {
				Periodicity[] values = Periodicity.values();
				for (Periodicity val : values) {
					// Only an exact match counts, so "4" does not resolve to DAILY.
					if (val.periodicity.equals(value)) {
						periodicity = val;
						break;
					}
				}
			}
		}
		catch (Exception e) {
		}
		return periodicity;
	}
}
