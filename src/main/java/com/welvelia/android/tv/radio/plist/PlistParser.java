/*
 * Reads a plist file in the given encoding and feeds it through a namespace-aware SAX reader to
 * the PlistHandler. The handler's listener therefore runs on the calling thread before parse
 * returns. parse reports success as a boolean instead of throwing.
 */
package com.welvelia.android.tv.radio.plist;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * PlistParser
 */
public class PlistParser {

    private static Logger log = LoggerFactory.getLogger(PlistParser.class);

    private final String encoding;

    private PlistHandler handler   = null;

    public PlistParser(PlistHandler handler, String encoding) {
        this.handler = handler;
        this.encoding = encoding;
    }

    public boolean parse(File pl) {
        boolean result = false;
        FileInputStream input = null;
        try {
            input = new FileInputStream(pl);
            InputStreamReader reader = new InputStreamReader(input, encoding);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness fills in the localName that PlistHandler matches on.
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();

            XMLReader parser = saxParser.getXMLReader();

            parser.setContentHandler(handler);
            parser.setErrorHandler(new QuietErrorHandler());
            // never load external entities or DTDs
            parser.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // An empty source replaces each external entity, so a DOCTYPE that refers to
                    // the plist DTD causes no network fetch.
                    return new InputSource(new StringReader(""));
                }
            });
            InputSource source = new InputSource(reader);
            parser.parse(source);

            handler.hasPending();

            // Reached only when parsing finished without an exception; a missing file or a failed
            // parse ends with false.
            result = true;

        } catch (Exception e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    /**
     * Private ErrorHander that ignores reporting details
     */
    private static class QuietErrorHandler implements ErrorHandler {
        /**
         * Discards every warning and error report without rethrowing it.
         */
        public QuietErrorHandler() {
        }

        @Override
        public void error(SAXParseException exception) { }

        @Override
        public void fatalError(SAXParseException exception) { }

        @Override
        public void warning(SAXParseException exception) { }
    }

}
