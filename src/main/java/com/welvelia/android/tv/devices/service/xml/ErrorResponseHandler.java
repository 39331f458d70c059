/*
 * Reads the error block of an XML service response and turns it into a VodError. A response
 * element resets the fields and sets hasError; inside an error element, the text of
 * originatingCommand, messageKey, message and internalerrorcode is captured in a shared buffer and
 * stored as each one closes.
 */
package com.welvelia.android.tv.devices.service.xml;

import android.text.TextUtils;

import com.welvelia.android.tv.service.ServiceException;

import org.xml.sax.Attributes;

public class ErrorResponseHandler extends BaseResponseHandler {
    private final static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ErrorResponseHandler.class);

    private boolean inError = false;
    /**
     * Unlike the fields reset by a response element, errorCode keeps the last internalerrorcode
     * this handler has seen.
     */
    protected String errorCode = "";
    private final StringBuilder textBuffer = new StringBuilder();
    private boolean capturing = false;

    @Override
    public ServiceException buildResult() {
        // messageKey is used unless it is null, empty or the text null. Then internalerrorcode
        // takes its place if it holds a real value; otherwise the original messageKey stays. For
        // example messageKey "null" with internalerrorcode "E12" gives code E12.
        String errorCode = messageKey;
        if (TextUtils.isEmpty(errorCode) || messageKey.equalsIgnoreCase("null")) {
            if (!TextUtils.isEmpty(this.errorCode) && !this.errorCode.equalsIgnoreCase("null")) {
                errorCode = this.errorCode;
            }
        }
        return new VodError(originatingCommand, errorCode, message);
    }

    @Override
    public void startElement(String uri, String localName, String qname, Attributes attributes) {
        // Each response element resets the fields. Here hasError means the element carries an error
        // attribute, whatever its value.
        if ("response".equals(localName)) {
            originatingCommand = "";
            messageKey = null;
            message = "";
            hasError = attributes.getValue("error") != null;
        } else if ("error".equals(localName)) {
            inError = true;
        } else if ("originatingCommand".equals(localName) || "messageKey".equals(localName) || "message".equals(localName) || "internalerrorcode".equals(localName)) {
            if (inError) {
                capturing = true;
                textBuffer.setLength(0);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text can arrive in several chunks, so it is appended until the element closes.
        if (capturing) {
            textBuffer.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qname) {
        if ("originatingCommand".equals(localName)) {
            if (inError) {
                capturing = false;
                originatingCommand = textBuffer.toString();
            }
        } else if ("messageKey".equals(localName)) {
            if (inError) {
                capturing = false;
                messageKey = textBuffer.toString();
            }
        } else if ("message".equals(localName)) {
            if (inError) {
                capturing = false;
                message = textBuffer.toString();
            }
        } else if ("internalerrorcode".equals(localName)) {
            if (inError) {
                capturing = false;
                errorCode = textBuffer.toString();
            }
        } else if ("error".equals(localName)) {
            inError = false;
        }
    }

}
