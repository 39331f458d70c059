/*
 * Fetches an XML service response and runs it through a SAX handler. parseWithCallback opens a
 * reader with HttpRequestHelper.openReader, parses the stream with external entities turned off,
 * then asks the handler whether the response carried an error and throws the handler's
 * ServiceException if so. Every other failure is wrapped as networkGetError with the command the
 * handler had read so far, and once opened the reader is closed in every case.
 */
package com.welvelia.android.tv.devices.service.xml;

import com.welvelia.android.tv.model.common.network.HttpRequestHelper;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ServiceException;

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

public class XmlResponseParser {
    
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(XmlResponseParser.class);
    /**
     * The handler lives as long as the parser, so its state carries over from one parse call to
     * the next.
     */
    protected final BaseResponseHandler handler;
    protected final String parameters;
    protected final String baseUrl;
    protected final int timeoutMs;
    protected final String contentType;
    
    public XmlResponseParser(String baseUrl, String contentType, BaseResponseHandler handler, int timeoutMs, String parameters) {
        this.handler = handler;
        this.parameters = parameters;
        this.baseUrl = baseUrl;
        this.timeoutMs = timeoutMs;
        this.contentType = contentType;
    }
    
    public boolean parse (final AppContext config, final String url, final HttpRequestHelper.CookieStore cookieStore) throws ServiceException {
        // Same as parseWithCallback without a cache validator.
        return parseWithCallback(config, url, cookieStore, null);
    }
    
    public boolean parseWithCallback(final AppContext config, final String urlSource, final HttpRequestHelper.CookieStore cookieStore, final HttpRequestHelper.CacheValidator validator) throws ServiceException {
        Reader reader = null;
        try {

            reader = HttpRequestHelper.openReader (config, urlSource, baseUrl, contentType, null, null, null, timeoutMs, this.parameters, cookieStore, validator);
            // Lecture du flux de données
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlreader = parser.getXMLReader();
            // Do not resolve external entities declared in the response
            try {
                // If the parser does not support these features, the exception is swallowed and
                // parsing goes on with its defaults.
                xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignoredFeature) {
            }
            xmlreader.setContentHandler(handler);
            // Warnings and recoverable errors are dropped without being reported.
            xmlreader.setErrorHandler(new SilentErrorHandler());
            InputSource myInput = new InputSource(reader);
            xmlreader.parse(myInput);
            
            // Checked only after the whole document is read, so the handler has already filled in
            // its error fields.
            if (handler.hasError ()) {
                throw handler.buildResult ();
            }
            
            // The method returns only true; failure shows up only as an exception.
            return true;
        } catch (ServiceException e) {
            // Kept first so the handler's own error passes through unchanged instead of being
            // rewrapped as networkGetError by the catch-all below.
            throw e;
        } catch (IOException e) {
            throw new ServiceException(ServiceException.networkGetError, handler.getOriginatingCommand(), e);
        } catch (SAXException e) {
            throw new ServiceException(ServiceException.networkGetError, handler.getOriginatingCommand(), e);
        } catch (ParserConfigurationException e) {
            throw new ServiceException(ServiceException.networkGetError, handler.getOriginatingCommand(), e);
        } catch (Exception e) {
            throw new ServiceException(ServiceException.networkGetError, handler.getOriginatingCommand(), e);
        } finally {
            // Close failures are ignored so they do not replace the result or the exception
            // already under way.
            if (reader!=null) try { reader.close(); } catch (Exception ex){}
        }
    }

    private static class SilentErrorHandler implements ErrorHandler {
        @Override
        public void warning(SAXParseException saxParseException) {  }

        @Override
        public void error(SAXParseException saxParseException) {
        }

        @Override
        public void fatalError(SAXParseException saxParseException) {
        }
    }
    
}
