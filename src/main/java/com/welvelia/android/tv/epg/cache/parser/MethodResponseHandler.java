/*
 * Reads the common envelope of a method response with SAX: the method name, the id, status and
 * version attributes of the response, and the error code and explanation texts. The three text
 * elements share one buffer, which is cleared at each start tag and read at the matching end tag.
 * buildResult wraps the method name and error fields gathered this way into a
 * StreamRequestException.
 */
package com.welvelia.android.tv.epg.cache.parser;

import org.xml.sax.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodResponseHandler extends BaseResponseHandler {

    private static Logger log = LoggerFactory.getLogger(MethodResponseHandler.class);

    protected long responseId = 0L;
    protected int maxVersion = 0;
    protected int version = 0;

    private final StringBuilder textBuffer = new StringBuilder();
    private boolean readingText = false;

    /**
     * Set this before parsing, because the version comparison runs as soon as the "response"
     * element starts.
     */
    public void setMaxVersion(final int maxVersion) {
        this.maxVersion = maxVersion;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public StreamRequestException buildResult() {
        return new StreamRequestException(getMethodName(), getErrorCode(), getErrorExplanation());
    }

    // SAX API

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        if ("method-name".equals(localName)) {
            // Balise <method-name>
            methodName = "";
            readingText = true;
            textBuffer.setLength(0);
        } else if ("response".equals(localName)) {
            // Balise <response>
            responseId = getLongAttribute(attributes, "id", 0L);
            // For each response the error code starts as null and gets a value only if an err-code
            // element follows.
            errorCode = null;
            errorExplanation = "";
            // Only the exact status "failure" marks the response as failed; a missing status
            // defaults to "success".
            failed = getStringAttribute(attributes, "status", "success").equals("failure");
            version = getIntAttribute(attributes, "version", 0);
            // With maxVersion 5, a version of 5 sets upToDate and a version of 6 leaves it
            // unchanged. A missing version reads as 0, which counts as up to date against the
            // default maxVersion of 0. upToDate is only ever set to true here, never back to
            // false.
            if (version <= maxVersion) {
                upToDate = true;
            }
        } else if ("err-code".equals(localName) || "err-explanation".equals(localName)) {
            // Balise <err-code> ou <err-explanation>
            readingText = true;
            textBuffer.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Remplissage des balises textuelles
        if (readingText) {
            textBuffer.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        if ("method-name".equals(localName)) {
            // Fin de la balise <method-name>
            readingText = false;
            methodName = textBuffer.toString();
        } else if ("err-code".equals(localName)) {
            // Fin de la balise <err-code>
            readingText = false;
            errorCode = textBuffer.toString();
        } else if ("err-explanation".equals(localName)) {
            // Fin de la balise <err-explanation>
            readingText = false;
            errorExplanation = textBuffer.toString();
        }
    }


}
