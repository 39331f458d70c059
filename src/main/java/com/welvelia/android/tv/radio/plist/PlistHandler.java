/*
 * Builds JSON text as SAX events stream in. Opening tags emit { or [, and the end tags of key and
 * string emit "name": and "value". Closing tags strip one trailing comma before closing the
 * container. When the plist element ends, the text is parsed and the object under "plist" is
 * passed to the listener, or null if the text is not valid JSON. Elements other than these five
 * emit nothing.
 */
package com.welvelia.android.tv.radio.plist;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * PlistHandler
 * SAX handler that converts a plist document into JSON and hands it to a listener.
 */
public class PlistHandler extends DefaultHandler {

    private final PlistListener  listener;   // callback for PLIST*

    /**
     * Tag names are matched by the hash code of the local name, which a namespace-aware parser
     * fills in.
     */
    private static final int TAG_PLIST  = "plist".hashCode();
    private static final int TAG_DICT   = "dict".hashCode();
    private static final int TAG_ARRAY  = "array".hashCode();
    private static final int TAG_KEY    = "key".hashCode();
    private static final int TAG_STRING = "string".hashCode();

    private final boolean ignoring = false;

    private final String currentKey = "";
    private final String currentString = "";
    private final String currentArray = "";

    private final StringBuilder textBuffer = new StringBuilder();

    private final StringBuilder output = new StringBuilder();

    public PlistHandler(PlistListener listener) {
        this.listener = listener;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        if (localName != null) {
            // Text is collected per element, so the buffer is cleared at each start tag.
            textBuffer.setLength(0);
            int hashName = localName.hashCode();
            if (TAG_PLIST == hashName) {
                output.append("{\"plist\":");
            } else if (TAG_DICT == hashName) {
                output.append("{");
            } else if (TAG_ARRAY == hashName) {
                output.append("[");
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        if (localName != null) {
            int hashName = localName.hashCode();
            StringBuilder buffer = textBuffer;
            if (TAG_PLIST == hashName) {
                // Trim trailing ',' and close the root object
                trimTrailingComma(output);
                output.append("}");

                JSONObject result = null;
                try {
                    // Raw CR and LF inside string values are not valid in JSON strings, so they
                    // are first rewritten as escape sequences.
                    result = new JSONObject(output.toString().replaceAll("\r","\\\\r").replaceAll("\n","\\\\n"));
                    listener.onPlistLoaded(result.getJSONObject("plist"));
                } catch (JSONException e) {
                    listener.onPlistLoaded(null);
                }
            } else if (TAG_DICT == hashName) {
                // Trim trailing ',' and emit '}'
                trimTrailingComma(output);
                // Worked example: <dict><key>A</key><string>x</string></dict> yields {"A":"x",},
                // and the trim turns it into {"A":"x"},.
                output.append("},");
            } else if (TAG_ARRAY == hashName) {
                // Trim trailing ',' and emit ']'
                trimTrailingComma(output);
                output.append("],");
            } else if (TAG_KEY == hashName) {
                // An empty key becomes the JSON name "null", because textOr returns null and
                // string concatenation prints it as null.
                output.append("\"" + textOr(buffer, null) + "\"").append(":");
            } else if (TAG_STRING == hashName) {
                // Double quotes are escaped as \" and a comma follows the value to separate it
                // from the next sibling.
                output.append("\"").append(textOr(buffer, "").replaceAll("\"", "\\\\\"")).append("\",");
            }
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one text node in several chunks, so each chunk is appended.
        textBuffer.append(ch, start, length);

    }

    private void trimTrailingComma(StringBuilder buffer) {
        if (buffer.toString().endsWith(",")) {
            if (buffer.length() > 0) {
                buffer.deleteCharAt(buffer.length() - 1);
            }
        }
    }

    boolean hasPending() {
        return false;
    }

    private static final String textOr(StringBuilder text, String defaultValue) {
        return text.length() > 0 ? text.toString() : defaultValue;
    }
}
