/*
 * Base SAX handler for these responses. It reads the isError, errorCode and errorDetail elements
 * into the inherited complete, name and value fields, and a return element resets all of them.
 * Subclasses call these methods first and then do their own parsing.
 */
package com.welvelia.android.tv.pvr.impl.evo.urls;

import org.xml.sax.Attributes;

import com.welvelia.android.tv.pvr.xml.BaseXmlHandler;

public class ResultHandler extends BaseXmlHandler {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ResultHandler.class);

    private final StringBuilder text2 = new StringBuilder();
    private boolean collecting = false;

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {

        // Check if we get an error
        if ("return".equals(localName)) {
            // Each return element starts with no error recorded, so a later return clears whatever
            // an earlier one set.
            complete = false;
            text = "";
            name = null;
            value = "";
        } else if ("isError".equals(localName)
                || "errorCode".equals(localName)
                || "errorDetail".equals(localName)) {
            // Text is collected only inside these three tags, and the buffer starts empty for each
            // of them.
            collecting = true;
            text2.setLength(0);
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        if (collecting) {
            text2.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {

        if ("return".equals(localName)) {

        } else if ("isError".equals(localName)) {
            collecting = false;
            try {
                String resultStr = text2.toString();
                if (resultStr != null && resultStr.length() > 0) {
                    // Only the value 1 sets complete. Any other number clears it, non-numeric text
                    // clears it, and empty text leaves it unchanged.
                    complete = Integer.parseInt(resultStr) == 1;
                }
            } catch (Exception e) {
                complete = false;
            }
        } else if ("errorCode".equals(localName)) {
            collecting = false;
            try {
                String resultStr = text2.toString();
                if (resultStr != null && resultStr.length() > 0) {
                    name = resultStr;
                    // A non-zero code sets complete and zero clears it, overriding isError when
                    // errorCode comes later: isError 1 followed by errorCode 0 ends with complete
                    // false. A non-numeric code resets name to null and leaves complete unchanged.
                    complete = Integer.valueOf(name) != 0;
                }
            } catch (Exception e) {
                name = null;
            }
        } else if ("errorDetail".equals(localName)) {
            collecting = false;
            String resultStr = text2.toString();
            if (resultStr != null && resultStr.length() > 0) {
                // An empty detail keeps the previous value.
                value = resultStr;
            }

        }
    }

}
