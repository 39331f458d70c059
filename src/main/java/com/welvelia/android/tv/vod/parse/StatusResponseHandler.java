/*
 * Reads the common status envelope of service responses: a response element whose error attribute
 * marks failure, and an error element with originatingCommand, messageKey, message and
 * internalerrorcode children. Text is buffered only for those children while inside error, and
 * their end tags store it in the shared fields. buildResponse turns the collected fields into a
 * VodError, which XmlResponseParser throws when hasError is set.
 */
package com.welvelia.android.tv.vod.parse;

import android.text.TextUtils;

import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.xml.sax.Attributes;

public class StatusResponseHandler extends BaseXmlHandler {

    private static final Logger log = LoggerFactory.getLogger(StatusResponseHandler.class);

    // State of Response tag
    protected String errorCode = "";

    private boolean inError = false;


    private final StringBuilder textBuffer = new StringBuilder();

    private boolean readingText = false;

    @Override
    public ServiceException buildResult() {
        return buildResponse();
    }

    /**
     * Uses messageKey unless it is empty or the literal text "null", in which case a usable
     * errorCode replaces it; messageKey "null" with errorCode "E1" gives "E1", and if both read
     * "null", "null" is kept.
     */
    public VodError buildResponse() {

        String messageId = getMessageKey();

        // Analyze messageKey. May be null (null literal). In that case, we may exploit errorCode instead
        if ((TextUtils.isEmpty(messageId) || messageId.equalsIgnoreCase("null")) &&
                (!TextUtils.isEmpty(errorCode) && !errorCode.equalsIgnoreCase("null"))) {

            messageId = errorCode;
        }

        return new VodError(getOriginatingCommand(), messageId, getMessage());

    }


    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        // Resets the error fields at each response element; hasError depends only on whether the
        // error attribute is present, not on its value.
        if ("response".equals(localName)) {
            originatingCommand = "";
            messageKey = null;
            message = "";

            hasError = (attributes.getValue("error") != null);
            return;
        }


        if ("error".equals(localName)) {
            inError = true;
            return;
        }

        // These child tags are captured only inside an error element; outside it they are ignored.
        if (("originatingCommand".equals(localName)
                || "messageKey".equals(localName)
                || "message".equals(localName)
                || "internalerrorcode".equals(localName))
                && inError) {
            // Go text capture
            readingText = true;
            textBuffer.setLength(0);
            return;
        }

    }


    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one text node across several calls, so the chunks are appended.
        if (readingText) {
            textBuffer.append(ch, start, length);
        }

    }



    @Override
    public void endElement(String uri, String localName, String qName) {

        if ("response".equals(localName)) {
            return;
        }

        if ("originatingCommand".equals(localName)) {

            if (inError) {
                readingText = false;
                originatingCommand = textBuffer.toString();
            }
            return;
        }

        if ("messageKey".equals(localName)) {

            if (inError) {
                readingText = false;
                messageKey = textBuffer.toString();
            }
            return;
        }


        if ("message".equals(localName)) {

            if (inError) {
                readingText = false;
                message = textBuffer.toString();
            }
            return;
        }

        if ("internalerrorcode".equals(localName)) {

            if (inError) {
                readingText = false;
                errorCode = textBuffer.toString();
            }
            return;
        }

        // Leaving the error element stops further capture of child text.
        if ("error".equals(localName)) {
            inError = false;
            return;
        }


    }
}
