/*
 * Base SAX handler for service responses, holding the error state that XmlResponseParser reads
 * after parsing: the flag, originating command, message key and message text. Subclasses fill this
 * state while parsing and turn it into an exception through buildResult. The attribute readers
 * here catch every exception and fall back to a default, so a malformed attribute never stops
 * parsing.
 */
package com.welvelia.android.tv.vod.parse;

import com.welvelia.android.tv.service.ServiceException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseXmlHandler extends DefaultHandler {

    /**
     * Checked by XmlResponseParser after parsing; when true, the exception from buildResult is
     * thrown.
     */
    protected boolean hasError = false;

    protected String originatingCommand = "";
    protected String messageKey = "";
    protected String message = "";

    protected boolean parsing = false;



    public boolean hasError() {
        return hasError;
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
     * Boolean.parseBoolean gives true only for "true" in any case, so a present value such as
     * "yes" yields false even when defValue is true; defValue applies only when the attribute is
     * absent.
     */
    protected static final boolean getBooleanAttribute(Attributes a, String id,  boolean defValue) {
        boolean ret = defValue;

        try {
            String attribute = a.getValue(id);
            if (attribute != null) {
                ret = Boolean.parseBoolean(attribute);
            }

        } catch (Exception e) {
            ;
        }
        return ret;
    }

    protected static final boolean getBooleanAttribute(Attributes a, String id) {
        return getBooleanAttribute(a, id,  false);
    }


    /**
     * Absent or unparseable values such as "12a" fall back to defValue.
     */
    protected static final int getIntAttribute(Attributes a, String id,  int defValue) {
        int ret = defValue;

        try {
            String attribute = a.getValue(id);
            if (attribute != null) {
                ret = Integer.parseInt(attribute);
            }

        } catch (Exception e) {
            ;
        }
        return ret;
    }

    protected static final int getIntAttribute(Attributes a, String id) {
        return getIntAttribute(a, id,  0);
    }

    /**
     * Returns null for an absent or non-integer attribute, so callers can tell a missing value
     * from zero.
     */
    protected static final Integer getIntegerAttribute(Attributes a, String id) {
        Integer ret = null;

        try {
            String attribute = a.getValue(id);
            if (attribute != null) {
                ret = Integer.parseInt(attribute);
            }

        } catch (Exception e) {
            ;
        }
        return ret;
    }


    /**
     * Keeps a present empty attribute as an empty string; only an absent attribute gives defValue.
     */
    protected static final String getStringAttribute(Attributes a, String id, String defValue ) {
        String ret = defValue;

        try {
            String attribute = a.getValue(id);
            if (attribute != null) {
                ret = attribute;
            }

        } catch (Exception e) {
            ;
        }
        return ret;
    }



    protected static final String getStringAttribute(Attributes a, String id ) {
        return getStringAttribute(a, id, null);
    }

    /**
     * Only an empty buffer gives defValue; whitespace-only text is returned as it is.
     */
    protected static final String textOrDefault(StringBuilder text, String defValue ) {
        return text.length() > 0 ?  text.toString() : defValue;
    }

    /**
     * Called by XmlResponseParser only when hasError() is true, and the result is thrown there.
     */
    public abstract ServiceException buildResult();


}
