/*
 * Parses a response that reports success through an attribute of its data element, on top of the
 * error parsing it inherits. When ignored is set, all three callbacks return before reaching the
 * parent handler.
 */
package com.welvelia.android.tv.devices.service.xml;

import org.xml.sax.Attributes;

public class DataResponseHandler extends ErrorResponseHandler {
    private static final int DATA_HASH = "data".hashCode();
    public Boolean success2 = false;

    @Override
    public void startElement(String uri, String localName, String qname, Attributes attributes) {
        if (ignored) return;
        super.startElement(uri, localName, qname, attributes);
        final int hash = localName.hashCode();

        if (hash == DATA_HASH) {
            // Reads the attribute named sucess as it stands; when it is absent, success2 is false.
            success2 = getBooleanAttribute(attributes, "sucess");
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (ignored) return;
        super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qname) {
        if (ignored) return;
        super.endElement(uri, localName, qname);
    }

}
