/*
 * Declares a private static SLF4J logger bound to this class, and nothing else.
 */
package com.welvelia.android.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLogHolder
{
	private static final Logger LOG = LoggerFactory.getLogger(AppLogHolder.class);

}
