/*
 * Static logging entry points in two overload families: deprecated ones keyed by a string tag, and
 * ones taking an SLF4J Logger, some with a format string and arguments. Every method body here is
 * empty, so no call writes anything, and no argument is checked for null.
 */
package com.welvelia.android.util;

import org.slf4j.Logger;

public class AppLogger {

	@Deprecated
	public static void verbose(String tag, String txt) {
	}

	@Deprecated
	public static void verbose(String tag, String txt, Throwable e) {
	}

	public static void verbose(Logger logger, String txt) {
	}

	public static void verbose(Logger logger, String format, Object... args) {
	}

	@Deprecated
	public static void debug(String tag, String txt) {
	}

	@Deprecated
	public static void debug(String tag, String txt, Throwable e) {
	}

	public static void debug(Logger logger, String txt) {
	}

	public static void debug(Logger logger, String format, Object... args) {
	}

	@Deprecated
	public static void info(String tag, String txt) {
	}

	public static void info(Logger logger, String txt) {
	}

	@Deprecated
	public static void info(String tag, String txt, Throwable e) {
	}

	@Deprecated
	public static void warn(String tag, String txt) {
	}

	public static void warn(Logger logger, String txt) {
	}

	public static void warn(Logger logger, String format, Object... args) {
	}

	@Deprecated
	public static void warn(String tag, String txt, Throwable e) {
	}

	@Deprecated
	public static void error(String tag, String txt) {
	}

	public static void error(Logger logger, String txt) {
	}

	public static void error(Logger logger, String format, Object... args) {
	}

	/**
	 * Returns an empty string for any throwable, null included, without reading its stack trace.
	 */
	public static String stackTraceToString(Throwable e) {
		return "";
	}
}
