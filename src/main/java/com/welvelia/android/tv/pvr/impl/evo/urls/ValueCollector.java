/*
 * SAX handler that copies the text of elements named in requestedNames into values at the same
 * index, on top of ResultHandler's error tracking. Both arrays must be set together before
 * parsing, as StringArrayRequest.fetchValues does. With requestedNames null, nothing is collected.
 */
package com.welvelia.android.tv.pvr.impl.evo.urls;

import org.xml.sax.Attributes;

public class ValueCollector extends ResultHandler {

    private static final org.slf4j.Logger log12 = org.slf4j.LoggerFactory.getLogger(ValueCollector.class);

    public String[] requestedNames = null;
    public String[] values = null;

    private final StringBuilder text3 = new StringBuilder();
    private boolean collecting2 = false;

    /**
     * Linear search: duplicate names resolve to the first index, and a null array gives -1.
     */
    private static final int indexOf(final String tag, final String[] requestedTags) {
        if (requestedTags != null) {
            for (int i = 0; i < requestedTags.length; i++) {
                if (tag.equals(requestedTags[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        if (!trimmed) {
            super.startElement(namespaceURI, localName, qName, atts);
            int index = indexOf(localName, requestedNames);
            if (index != -1) {
                text3.setLength(0);
                collecting2 = true;
            }
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        if (!trimmed) {
            super.characters(ch, start, length);
            if (collecting2) {
                text3.append(ch, start, length);
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        if (!trimmed) {
            super.endElement(namespaceURI, localName, qName);
            int index = indexOf(localName, requestedNames);
            if (index != -1) {
                // A repeated element overwrites the earlier value, so the last occurrence wins.
                values[index] = text3.toString();
            }
            // Every end tag resets collection. A requested element that contains a child element
            // is therefore stored as the empty string, because the child's end tag empties the
            // buffer and stops collecting.
            text3.setLength(0);
            collecting2 = false;
        }
    }

}
