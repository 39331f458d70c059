package com.welvelia.android.tv.remote.socket;

import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusLine {

	private static final Logger LOG = LoggerFactory.getLogger(StatusLine.class);

	private final String[] parts;

	/**
	 * Returns null for null, empty, or under four fields: "a,1,0" gives null, "a,1,0,ok" a
	 * StatusLine, and "a,1,0," also null because split drops the trailing empty field.
	 */
	public static StatusLine parse(final String line) {

		String parts[];
		StatusLine statusLine;

		if (!TextUtils.isEmpty(line)) {

			parts = line.split(",");

			if (parts.length >= 4) {

				statusLine = new StatusLine(parts);
			} else {

				statusLine = null;
			}
		} else {

			statusLine = null;
		}

		return statusLine;

	}

	private StatusLine(final String[] parts) {

		this.parts = parts;
	}

	public String getText() {

		return parts[3];
	}

	public int getNumber() {
		int number;
		try {

			// Parsed as a float and truncated, so "12.7" gives 12 and a non-numeric field gives 0.
			number = (int) Float.parseFloat(parts[1]);

		} catch (NumberFormatException e) {

			number = 0;
		}

		return number;

	}

	public String getCode() {

		return parts[2];
	}

	public boolean isCodeZero() {

		return "0".equals(getCode());
	}

	public String getDetail() {

		String detail;
		// Fields 4 and 5 are optional and read as empty strings when absent.
		if (parts.length >= 5) {

			detail = parts[4];
		} else {

			detail = "";
		}
		return detail;
	}

	public String getSubDetail() {

		String subDetail;
		if (parts.length >= 6) {

			subDetail = parts[5];
		} else {

			subDetail = "";
		}
		return subDetail;

	}
}
