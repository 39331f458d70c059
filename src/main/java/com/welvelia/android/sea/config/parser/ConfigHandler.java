/*
 * A SAX content handler that also hands out the ConfigData it builds.
 */
package com.welvelia.android.sea.config.parser;

import com.welvelia.android.sea.config.model.ConfigData;

import org.xml.sax.ContentHandler;

public interface ConfigHandler extends ContentHandler {
	
	ConfigData getConfig();
}
