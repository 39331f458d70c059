package com.welvelia.android.tv.devices.service.xml;

import com.welvelia.android.tv.service.ServiceException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Shared state for the SAX handlers. When ignored is true, the subclasses shown skip every
 * callback, including the superclass ones.
 */
public abstract class BaseResponseHandler extends DefaultHandler {
	protected boolean hasError = false;
	protected String originatingCommand = "";
	/**
	 * Starts empty but is set to null whenever a response element begins.
	 */
	protected String messageKey = "";
	protected String message = "";
	protected boolean ignored = false;

    /**
     * @return true when the response element carried an error attribute.
     */
    public boolean hasError() {
        return this.hasError;
    }

    public String getOriginatingCommand() {
        return originatingCommand;
    }

	public String getMessageKey() {
		return messageKey;
	}

    public String getMessage() {
		return message;
	}

    /**
     * Retrieve an attribute value with a boolean type
     * @param attributes
     * 			Array of XML element attributes.
     * @param key
     * 			Name of the attribute.
     * @param defaultValue
     * 			Default value
     * @return Attribute value or default value if undefined.
     */
    protected static boolean getBooleanAttribute(Attributes attributes, String key, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            String tmp = attributes.getValue(key);
            if (tmp != null) {
                // parseBoolean gives true only for "true" in any case. Any other present value
                // gives false, not defaultValue.
                value = Boolean.parseBoolean(tmp);
            }
        } catch (Exception ex) {
        }
        return value;
    }

    /**
     * Retrieve an attribute value with a boolean type
     * @param attributes
     * 			Array of XML element attributes.
     * @param key
     * 			Name of the attribute.
     * @return Attribute value or false if undefined.
     */
    protected static boolean getBooleanAttribute(Attributes attributes, String key) {
        return getBooleanAttribute(attributes, key, false);
    }

    /**
     * Retrieve an attribute value with a String type
     * @param attributes
     * 			Array of XML element attributes.
     * @param key
     * 			Name of the attribute.
     * @param defaultValue
     * 			Default value
     * @return Attribute value or default value if undefined.
     */
    protected static String getStringAttribute(Attributes attributes, String key, String defaultValue) {
        String value = defaultValue;
        try {
            String tmp = attributes.getValue(key);
            if (tmp != null) {
                // An attribute that is present but empty returns the empty string, not
                // defaultValue.
                value = tmp;
            }
        } catch (Exception ex) {
        }
        return value;
    }

    /**
     * Retrieve an attribute value with a String type
     * @param attributes
     * 			Array of XML element attributes.
     * @param key
     * 			Name of the attribute.
     * @return Attribute value or null if undefined.
     */
    protected static String getStringAttribute(Attributes attributes, String key) {
        return getStringAttribute(attributes, key, null);
    }

    public abstract ServiceException buildResult();
}
