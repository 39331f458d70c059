/*
 * Records the boolean flag of a response's data element in success, and passes every SAX event to
 * the superclass until the inherited parsing flag becomes true.
 */
package com.welvelia.android.tv.vod.parse;

import org.xml.sax.Attributes;

public class DataResponseHandler extends StatusResponseHandler {
    private static final int DATA_TAG_HASH = "data".hashCode();
    public Boolean success = false;

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        if (!parsing) {
            super.startElement(uri, localName, name, attributes);
            if (localName.hashCode() == DATA_TAG_HASH) {
                // The attribute is looked up under this exact spelling, and each data element
                // overwrites the value set by an earlier one.
                this.success = getBooleanAttribute(attributes, "sucess");
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (!parsing) {
            super.characters(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (!parsing) {
            super.endElement(uri, localName, qName);
        }
    }
}
