/*
 * SAX handler that copies attributes of a response element and of an error element into the
 * ParsedResponse given through setResult. When no result has been set, startElement ignores every
 * element.
 */
package com.welvelia.android.sea.common;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResponseHandler extends DefaultHandler {
    
    /** Define current error state */
    private static boolean inError = false;

    protected ParsedResponse result = null;
    
    public void setResult(ParsedResponse result) {
        this.result = result;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public synchronized void startElement(String uri, String localName, String qName, Attributes atts) {
        if (result != null) {
            if (localName.equals("response")) { // $NON-NLS-1$
                try {
                    // Long.parseLong throws NumberFormatException for a missing or non-numeric
                    // "ts", and that also skips receivedAt, status and msisdn; receivedAt is
                    // stored in seconds.
                    result.timestamp = Long.parseLong(atts.getValue("ts")); // $NON-NLS-1$
                    result.receivedAt = System.currentTimeMillis() / 1000;
                    result.status = atts.getValue("ags-status"); // $NON-NLS-1$
                    result.msisdn = atts.getValue("ags-msisdn"); // $NON-NLS-1$
                } catch (NumberFormatException e) {
                    // Do nothing
                }
            } else if (localName.equals("error")) { // $NON-NLS-1$
                inError = true;
                result.error.code = atts.getValue("code"); // $NON-NLS-1$
                result.error.message = atts.getValue("message"); // $NON-NLS-1$
            }
        }
    }

    @Override
    public synchronized void endElement(String uri, String localName, String qName) {
        if (inError) {
            if (localName.equals("error")) { // $NON-NLS-1$
                inError = false;
            }
        }
    }
}
