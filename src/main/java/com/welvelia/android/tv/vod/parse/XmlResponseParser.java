/*
 * Fetches a service response over HTTP and runs it through a SAX parser into the supplied
 * BaseXmlHandler. The handler collects data while parsing; afterwards, if it flags an error, its
 * buildResult exception is thrown, otherwise the call returns true. Any other failure while
 * fetching or parsing is wrapped in a ServiceException with the networkGetError code and the
 * originating command read so far. The handler is never reset here, so callers read results from
 * it after the call.
 */
package com.welvelia.android.tv.vod.parse;

import com.welvelia.android.tv.model.common.network.HttpRequestHelper;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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

/**
 * Generic object to parse XML responses of services
 *
 */
public class XmlResponseParser {

    private static final Logger log = LoggerFactory.getLogger(XmlResponseParser.class);



    /**
     * The same instance receives the events of every call, and its state carries over between
     * calls.
     */
    protected final BaseXmlHandler handler;

    protected final String sessionId;

    protected final String host;

    /**
     * Passed unchanged to HttpRequestHelper.openReader.
     */
    protected final int format;

    protected final String path;

    /**
     * Constructor
     */
    public XmlResponseParser(String host, String path, BaseXmlHandler handler, int format, String sessionId) {
        this.handler = handler;
        this.sessionId = sessionId;
        this.host = host;
        this.format = format;
        this.path = path;
    }

    /**
     * Fetch and SAX-analyze xml response from server
     * @return true unless error
     */
    public boolean parse(AppContext context, String get, HttpRequestHelper.CookieStore cookies) throws ServiceException
    {

        // Same as parseWithListener with no cache validator.
        return parseWithListener(context, get, cookies, null);

    }

    /**
     * Never returns false: it either returns true or throws.
     */
    public boolean parseWithListener(AppContext context, String get, HttpRequestHelper.CookieStore cookies, HttpRequestHelper.CacheValidator validator)
            throws ServiceException
    {

        Reader in = null;

        try {

            in = HttpRequestHelper.openReader(context, get, host, path, null, null, null, format, sessionId, cookies, validator);

            SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();

            XMLReader xmlReader = saxParser.getXMLReader();

            // Do not resolve external entities
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // Feature not supported by this parser
            }

            xmlReader.setContentHandler(handler);

            // Avoid errors raised by parser therefore caught by our logic
            xmlReader.setErrorHandler(new ErrorHandler() {

                // These handlers drop error reports, so parse failures reach the caller only as
                // exceptions, which the catch blocks below wrap.
                @Override
                public void error(SAXParseException e) {
                }

                @Override
                public void fatalError(SAXParseException e) {
                }

                @Override
                public void warning(SAXParseException e) {
                }

            });


            xmlReader.parse(new InputSource(in));
            // Checked only after the whole document has been parsed; for status handlers the
            // thrown exception is the VodError from buildResponse.
            if (handler.hasError()) {
                throw handler.buildResult();
            }
            return true;

        } catch (ServiceException se) {
                // Rethrown as it is, so a handler-built error is not wrapped again as a network
                // error.
                throw se;

        } catch (IOException e) {
            throw new ServiceException(ServiceException.networkGetError, handler.getOriginatingCommand(), e);

        } catch (SAXException e) {
            throw new ServiceException(ServiceException.networkGetError,handler.getOriginatingCommand(), e);

        } catch (ParserConfigurationException e) {
            throw new ServiceException(ServiceException.networkGetError, handler.getOriginatingCommand(), e);

        } catch (Exception e) {
            // Also covers runtime exceptions thrown from handler callbacks, such as
            // NumberFormatException on bad number text.
            throw new ServiceException(ServiceException.networkGetError, handler.getOriginatingCommand(), e);

        } finally {
            // Close failures are ignored so they cannot replace the returned result or an
            // exception already being thrown.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
                ;
            }
        }

    }

}
