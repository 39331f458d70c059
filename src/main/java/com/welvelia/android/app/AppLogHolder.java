package com.welvelia.android.app;

import logging.api.AppLogger;
import logging.api.AppLoggerFactory;

/**
 * Holds only a class-level logger and has no other members.
 */
public class AppLogHolder
{
	private static final AppLogger LOG = AppLoggerFactory.forClass(AppLogHolder.class);

}
