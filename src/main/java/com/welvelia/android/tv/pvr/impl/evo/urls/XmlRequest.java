/*
 * Runs one request: opens a reader for the response through HttpRequestHelper and parses it with a
 * new SAX parser that drives the given handler. The outcome is either true or a PvrEvoException.
 * After the parse, execute checks the handler's isComplete and, when it is set, throws with the
 * handler's name, value and text. Any other failure while opening or parsing, Errors included, is
 * wrapped as an unknown PvrEvoException, and the reader is closed in every case.
 */
package com.welvelia.android.tv.pvr.impl.evo.urls;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import com.welvelia.android.tv.model.common.network.HttpRequestHelper;
import com.welvelia.android.tv.pvr.xml.BaseXmlHandler;
import com.welvelia.android.tv.pvr.impl.evo.PvrEvoException;
import com.welvelia.android.tv.service.AppContext;

public class XmlRequest {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(XmlRequest.class);

    protected final BaseXmlHandler handler;
    protected final String encoding;
    protected final String url;
    /**
     * Passed through unchanged to HttpRequestHelper.openReader.
     */
    protected final int cacheMode;
    protected final String namespace;

    public XmlRequest(String url, String namespace, BaseXmlHandler handler, int cacheMode, String encoding) {
        super();
        this.handler = handler;
        this.encoding = encoding;
        this.url = url;
        this.cacheMode = cacheMode;
        this.namespace = namespace;
    }

    /**
     * Returns true or throws, never false. The handler's state is not reset here, so each call
     * needs a handler prepared for it.
     */
    public boolean execute(AppContext appContext, String authorization, HttpRequestHelper.CookieStore cookieStore) throws PvrEvoException {
        Reader reader = null;
        try {

            reader = HttpRequestHelper.openReader(appContext, authorization, url, namespace, null, null, null, cacheMode, encoding, cookieStore, null);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlreader = parser.getXMLReader();
            // Do not resolve external entities of the response
            try {
                xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            xmlreader.setContentHandler(handler);
            // Reports sent to the error handler are discarded; a SAXException thrown by parse is
            // still wrapped below.
            xmlreader.setErrorHandler(new QuietErrorHandler());
            InputSource isrc = new InputSource(reader);
            xmlreader.parse(isrc);

            // Checked only after the whole parse, so data the handler already passed to callbacks
            // stays delivered even when this throws.
            if (handler.isComplete()) {
                throw new PvrEvoException(PvrEvoException.fromCode(handler.getName()), handler.getValue(), handler.getText());
            }
            return true;
        } catch (PvrEvoException se) {
            throw se;
        } catch (IOException ioe) {
            throw new PvrEvoException(PvrEvoException.unknown, ioe);
        } catch (SAXException spe) {
            throw new PvrEvoException(PvrEvoException.unknown, spe);
        } catch (ParserConfigurationException e) {
            throw new PvrEvoException(PvrEvoException.unknown, e);
        } catch (Exception e) {
            throw new PvrEvoException(PvrEvoException.unknown, e);
        } catch (Error e) {
        	throw new PvrEvoException(PvrEvoException.unknown, e);
        }  finally {
            if (reader != null) {
                // A failure to close is ignored so that it cannot replace the result or an
                // exception already being thrown.
                try {
                    reader.close();
                } catch (Exception ex) {
                }
            }

        }

    }

    /**
     * Error handler whose three methods do nothing.
     */
    private static class QuietErrorHandler implements ErrorHandler {

        @Override
        public void error(SAXParseException exception) {

        }

        @Override
        public void fatalError(SAXParseException exception) {

        }

        @Override
        public void warning(SAXParseException exception) {

        }

    }
}
