/*
 * Builds a ConfigData from an XML config response as SAX callbacks arrive. startElement reads
 * attributes, creates entries and sets the section flags, and characters collects text. endElement
 * stores the trimmed text into the field chosen by its section and tag name, then clears the
 * buffer. The same ConfigData is passed to setResult at document start and filled in place, so
 * getConfig and the login and password getters read from it. When debugBuffer is set, the markup
 * seen is echoed into it.
 */
package com.welvelia.android.sea.config.parser;

import com.welvelia.android.sea.common.ResponseHandler;
import com.welvelia.android.sea.config.model.ConfigData;
import com.welvelia.android.sea.profile.model.Identity;

import java.util.ArrayList;

import org.json.JSONException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ConfigXmlHandler extends ResponseHandler implements ConfigHandler {

	/**
	 * This buffer and the flags below belong to this handler instance alone, so separate
	 * instances may parse separate documents at the same time.
	 */
	private final StringBuilder textBuffer = new StringBuilder();
	
	private boolean inCheck = false;
	private boolean inApp = false;
	private boolean inConf = false;
	private boolean inPolls = false;
	private boolean inPoll = false;
	
	private ConfigData config = new ConfigData();
	
	/**
	 * Null by default; when a caller sets a StringBuilder, tags, attributes and text are appended
	 * to it as they are parsed, with attribute values written as received.
	 */
	public StringBuilder debugBuffer = null;
	
	private ConfigData.AppInfo currentApp = null;
	private ConfigData.Param currentParam = null;
	private ConfigData.PollInfo currentPoll = null;
	private ConfigData.MessageInfo currentMessage = null;
	
	private Identity currentIdentity = null;
	
	/**
	 * Chooses the list for identity elements: set by networkIdentities and cleared only by
	 * appIdentities, so identities seen before either element go to appIdentities.
	 */
	private boolean inNetworkIdentities = false;
	
	/**
	 * Gives apps their order in document order: the first gets 0, the next 1, and so on.
	 */
	private int appCounter = 0;
	
	@Override
	public ConfigData getConfig() {
		return config;
	}
	
	public ArrayList<Identity> getNetworkIdentities() {
		return config.networkIdentities;
	}
	
	/** The AGS login the server hands back as the conf param "ags-login", or null. */
	public String getLogin() {
		return getParam("ags-login");
	}

	/** The AGS password the server hands back as the conf param "ags-password", or null. */
	public String getPassword() {
		return getParam("ags-password");
	}

	/**
	 * Linear scan returning the first match, so with repeated keys the earliest value wins, unlike
	 * ParamMap where the last does.
	 */
	private String getParam(String key) {
		for (ConfigData.Param param : config.params) {
			if (key.equals(param.key)) {
				return param.value;
			}
		}
		return null;
	}

	public ArrayList<Identity> getAppIdentities() {
		return config.appIdentities;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Registers config before any element is read, so the result object is the one filled in
		// place.
		setResult(config);
	}
	
	@Override
	public synchronized void startElement(String uri, String localName, String qName, Attributes attributes) {
		
		if (debugBuffer != null) {
			debugBuffer.append("<"+localName);
			for (int i = 0; i<attributes.getLength();i++) {
				debugBuffer.append(" ");
				debugBuffer.append(attributes.getLocalName(i));
				debugBuffer.append("=\"");
				debugBuffer.append(attributes.getValue(i));
				debugBuffer.append("\"");
			}
			debugBuffer.append(">");
		}
		
		super.startElement(uri, localName, qName, attributes);
		
		if (localName.equals("check")) {
			inCheck = true;
		} else if (localName.equals("app")) {
			inApp = true;
			currentApp = config.new AppInfo();
			currentApp.order = appCounter++;
			currentApp.name = attributes.getValue("name");
			currentApp.appId = attributes.getValue("appId");
			currentApp.version = attributes.getValue("version");
		} else if (localName.equals("conf")) {
			inConf = true;
		} else if (localName.equals("param")) {
			// Read only from the k and v attributes, so param elements need no end-tag handling.
			currentParam = new ConfigData.Param(attributes.getValue("k"), attributes.getValue("v"));
			config.params.add(currentParam);
			if ( currentParam.key.equals("message")) {
				config.message = currentParam.value;
			}
		} else if (localName.equals("message")) {
			// Runs for every message element, including one inside check, whose trimmed text
			// endElement also stores in action.message.
			currentMessage = config.new MessageInfo();
			currentMessage.title = attributes.getValue("title");
			currentMessage.description = attributes.getValue("description");
			currentMessage.downloadUrl = attributes.getValue("downloadUrl");
			currentMessage.iconUrl = attributes.getValue("iconUrl");
			currentMessage.downloadName = attributes.getValue("downloadName");
			config.messages.add(currentMessage);
		} else if (localName.equals("polls")) {
			inPolls = true;
		} else if ( inPolls && localName.equals("poll")) {
			inPoll = true;
			currentPoll = config.new PollInfo();
			// Type is matched ignoring case, so "nps" counts; other types are dropped, and an NPS
			// poll is added only when count parses as an integer.
			if (attributes.getValue("type").equalsIgnoreCase(ConfigData.PollType.NPS.name())) {
				currentPoll.type = ConfigData.PollType.NPS;
				try {
					currentPoll.count = Integer.parseInt(attributes.getValue("count"));
					config.polls.add(currentPoll);
				} catch(NumberFormatException nfe) {
					// a poll without a valid count is skipped
				}
				
			}
		} else if (localName.equals("networkIdentities")) {
			inNetworkIdentities = true;
		} else if (localName.equals("appIdentities")) {
			inNetworkIdentities = false;
		} else if (localName.equals("identity")) {
			currentIdentity = new Identity(attributes.getValue("value"), attributes.getValue("type"));
			if (inNetworkIdentities) {
				config.networkIdentities.add(currentIdentity);
			} else {
				config.appIdentities.add(currentIdentity);
			}
		} else if (localName.equals("userProfile")) {
			for (int i = 0; i < attributes.getLength();i++) {
				try {
					// Copies every attribute of userProfile into the identity opened most
					// recently.
					currentIdentity.userProfile.put(attributes.getLocalName(i), attributes.getValue(i));
				} catch (JSONException e) {
					// attribute ignored
				}
			}
		}
		
	}
	
	@Override
	public synchronized void characters(char[] ch, int start, int length) {
			// Text is appended, not replaced, because SAX may deliver one text run in several
			// calls; endElement clears it.
			textBuffer.append(ch, start, length);
			
		if (debugBuffer != null) {
			debugBuffer.append(ch, start, length);
		}
	}
	
	
	@Override
	public synchronized  void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);
		
		// Check fields
		if (inCheck) {
			if (localName.equals("action")) {
				// The buffer holds all text since the last end tag, including whitespace before
				// this start tag; for check followed by a newline, spaces and an action element
				// holding OK, it is the newline, the spaces and OK, and trim yields "OK".
				config.action.action = textBuffer.toString().trim();
			} else if (localName.equals("message")) {
				config.action.message = textBuffer.toString().trim();
			} else if (localName.equals("url")) {
				config.action.url = textBuffer.toString().trim();
			} else if (localName.equals("countInteraction")) {
				config.action.countInteraction = textBuffer.toString().trim();
			} else if (localName.equals("check")) {
				inCheck = false;
			}
		} else if (inApp) {
			if (localName.equals("appURL")) {
				currentApp.appUrl = textBuffer.toString().trim();
			} else if (localName.equals("url_backup")) {
				currentApp.backupUrl = textBuffer.toString().trim();
			} else if (localName.equals("install_mode")) {
				currentApp.installMode = textBuffer.toString().trim();
			} else if (localName.equals("appIcon")) {
				currentApp.icon = textBuffer.toString().trim();
			} else if (localName.equals("appScheme")) {
				currentApp.scheme = textBuffer.toString().trim();
			} else if (localName.equals("appDesc")) {
				currentApp.description = textBuffer.toString().trim();
			} else if (localName.equals("app")) {
				inApp = false;
				// The app is added only at its end tag, after all its child elements have been
				// stored.
				config.apps.add(currentApp);
			}
		} else if (inConf) {
			if (localName.equals("conf")) {
				inConf = false;
			}
		} else if (inPolls) {
			if (localName.equals("polls")) {
				inPolls = false;
			}
		} else if (inPolls && inPoll ) {
			if (localName.equals("poll")) {
				inPoll = false;
			}
		}
		
		// Cleared after every end tag so each element's text starts fresh; without it, text from
		// earlier elements would leak into the next field.
		textBuffer.setLength(0);
		
		if (debugBuffer != null) {
			debugBuffer.append("</" + localName + ">");
		}
		
	}
	
}
