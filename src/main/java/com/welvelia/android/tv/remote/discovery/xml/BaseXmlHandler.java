/*
 * SAX handler that tracks whether parsing is before the rsp root, inside it, or inside an err
 * element, and builds a HostsResponse from their attributes. Elements inside rsp other than err go
 * to the parseStartElement and parseEndElement hooks, which subclasses override to read the
 * payload. Character data collects in text, which is emptied at every start and end tag.
 */
package com.welvelia.android.tv.remote.discovery.xml;

import com.welvelia.android.tv.remote.discovery.model.HostsResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BaseXmlHandler extends DefaultHandler {

    private static Logger log = LoggerFactory.getLogger(BaseXmlHandler.class);

    protected enum ParseState {
        PARSING_INIT,
        PARSING_STARTED,
        PARSING_RSP,
        PARSING_ERR
    }

    protected ParseState parseState = ParseState.PARSING_INIT;

    protected HostsResponse response = null;

    protected StringBuffer text = new StringBuffer();

    public HostsResponse getResponse() {
        return response;
    }

    @Override
    public void startDocument() throws SAXException {
        parseState = ParseState.PARSING_STARTED;
    }

    @Override
    public void endDocument() throws SAXException {
        // Resetting the state lets startDocument restart the machine if the handler is reused;
        // response keeps its last value until a new rsp arrives.
        parseState = ParseState.PARSING_INIT;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        super.startElement(uri, localName, qName, attributes);

        // Clearing here means text holds only the characters since the most recent tag, so for an
        // element with children only the text after its last child survives to its end tag.
        text.setLength(0);

        // Names are compared without regard to case; tags before rsp are ignored, and tags inside
        // err reach no hook.
        switch (parseState) {
            case PARSING_STARTED:
                if (localName.equalsIgnoreCase("rsp")) {
                    // A second rsp element in the same document replaces the earlier response.
                    response = new HostsResponse();
                    response.stat = attributes.getValue("stat");
                    response.version = attributes.getValue("version");
                    parseState = ParseState.PARSING_RSP;
                }
                break;

            case PARSING_RSP:
                if (localName.equalsIgnoreCase("err")) {
                    response.error = new HostsResponse.ErrorInfo();
                    response.error.code = attributes.getValue("code");
                    response.error.message = attributes.getValue("msg");
                    parseState = ParseState.PARSING_ERR;
                } else {
                    parseStartElement(uri, localName, qName, attributes);
                }
                break;
        }
    }

    /**
     * Empty hook, called for each start tag inside rsp except err.
     */
    public void parseStartElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        text.append(ch, start, length);
    }


    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // parseEndElement runs before text is cleared below, so an override can still read the
        // closing element's text.
        switch (parseState) {

            case PARSING_RSP:
                if (localName.equalsIgnoreCase("rsp")) {
                    parseState = ParseState.PARSING_STARTED;
                } else {
                    parseEndElement(uri, localName, qName);
                }
                break;

            case PARSING_ERR:
                if (localName.equalsIgnoreCase("err")) {
                    parseState = ParseState.PARSING_RSP;
                }
                break;
        }

        text.setLength(0);
        super.endElement(uri, localName, qName);
    }

    public void parseEndElement(String uri, String localName, String qName)
            throws SAXException {
    }

}
