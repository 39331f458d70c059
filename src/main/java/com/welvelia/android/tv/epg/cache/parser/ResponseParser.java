/*
 * Fetches a response over HTTP and runs it through the supplied SAX handler, turning every failure
 * into a StreamRequestException. The handler, protocol version and endpoint are fixed per
 * instance, and the version and endpoint are passed to HttpRequestHelper.openReader with the
 * cookie store and the optional cache validator. After parsing, the handler's failed flag decides
 * between returning true and throwing the handler's own result, so parse either returns true or
 * throws.
 */
package com.welvelia.android.tv.epg.cache.parser;

import com.welvelia.android.tv.model.common.network.HttpRequestHelper;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Class utilitaire d'extraction de la réponse à une requête et invoque le handler associé
 */
public class ResponseParser {

    private static Logger log = LoggerFactory.getLogger(ResponseParser.class);

    protected final BaseResponseHandler handler;
    protected final String endpoint;
    protected final int version;

    public ResponseParser(BaseResponseHandler handler, int version, String endpoint) {
        this.handler = handler;
        this.endpoint = endpoint;
        this.version = version;
    }

    public boolean parse(AppContext appContext, String uri, HttpRequestHelper.CookieStore cookieStore) throws ServiceException {
        // Behaves like the four-argument form with no cache validator.
        return parse(appContext, uri, cookieStore, null);
    }

    public boolean parse(AppContext appContext, String uri, HttpRequestHelper.CookieStore cookieStore, HttpRequestHelper.CacheValidator cacheValidator) throws ServiceException {
        Reader r = null;
        try {
            r = HttpRequestHelper.openReader(appContext, uri, null, null, null, null, null, version, endpoint, cookieStore, cacheValidator);
            // Each call creates a new SAX parser, but the handler is shared across calls, so it
            // keeps whatever state earlier parses left on it.
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            try {
                // External entities are switched off when the parser supports these features; a
                // parser that rejects them is used as it is.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignore) {
                // Option non supportée par le parseur
            }
            reader.setContentHandler(handler);
            // The error handler ignores warnings, errors and fatal errors without throwing, so the
            // outcome depends only on what the parser itself throws.
            reader.setErrorHandler(new SilentErrorHandler());
            reader.parse(new InputSource(r));
            if (handler.isFailed()) {
                throw handler.buildResult();
            }
            return true;
        } catch (StreamRequestException ignore) {
            throw handler.buildResult();
        } catch (IOException ex) {
            // Network, parse, configuration and any other failure all map to networkGetError with
            // the method name read so far, which is empty for a fresh handler if parsing stopped
            // before method-name.
            throw new StreamRequestException(ServiceException.networkGetError, handler.getMethodName(), ex);
        } catch (SAXException ex) {
            throw new StreamRequestException(ServiceException.networkGetError, handler.getMethodName(), ex);
        } catch (ParserConfigurationException ex) {
            throw new StreamRequestException(ServiceException.networkGetError, handler.getMethodName(), ex);
        } catch (Exception ex) {
            throw new StreamRequestException(ServiceException.networkGetError, handler.getMethodName(), ex);
        } finally {
            // The reader is closed whatever the outcome, and any failure while closing it is
            // ignored.
            if (r != null) {
                try {
                    r.close();
                } catch (Exception e) {
                    // Tant pis
                }
            }
        }
    }

    private static class SilentErrorHandler implements ErrorHandler {
        @Override
        public void warning(SAXParseException arg0) {
        }

        @Override
        public void fatalError(SAXParseException arg0) {
        }

        @Override
        public void error(SAXParseException arg0) {
        }
    }

}
