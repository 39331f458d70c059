/*
 * Parses a SOAP reply envelope with android.sax listeners fed by an XmlPull-based SAX driver.
 * parse registers a listener for each expected output argument under Body/<action>Response, and a
 * group of listeners for a UPnPError inside Body/Fault/detail, then reads the stream once.
 * Argument values are collected into a new SoapResponse. If a UPnPError element completes, its
 * code and description are thrown as UpnpException instead of returning the result. The listeners
 * share state through the instance fields, which parse fills while it runs.
 */
package com.welvelia.android.upnp;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import com.welvelia.android.model.Argument;
import com.welvelia.android.model.NameValuePair;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.sax2.Driver;

public class SoapParser {

    private final static String TAG = SoapParser.class.getSimpleName();

    /**
     * Replaced at the start of each parse and filled by the argument listeners.
     */
    private SoapResponse result;
    /**
     * Set only when a complete UPnPError element has been read.
     */
    private UpnpException fault;
    private int errorCode;
    private String errorDescription;

    public SoapResponse parse(InputStream in, String serviceType, String action, List<Argument> argList)
            throws XmlPullParserException, IOException, SAXException, UpnpException {
        result = new SoapResponse();

        RootElement root = new RootElement("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
        Element body = root.requireChild("http://schemas.xmlsoap.org/soap/envelope/", "Body");
        // The response element sits in the service-type namespace and is named after the action.
        // For example, "Browse" becomes "BrowseResponse".
        Element response = body.getChild(serviceType, action + "Response");
        for (final Argument argument : argList) {
            final String name = argument.getName();

            // Argument elements are matched without a namespace. requireChild makes parsing fail
            // with a SAX error if a response element is present but a declared argument is
            // missing. Each value is recorded, and the value of the argument flagged as return
            // value is also stored as the return value.
            response.requireChild(name).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    result.addParameter(new NameValuePair(name, body));
                    if (argument.getReturnValue())
                        result.setReturnValue(body);
                }
            });
        }

        Element soapFault = body.getChild("http://schemas.xmlsoap.org/soap/envelope/", "Fault");
        // requireChild means a Fault without detail, or detail without UPnPError, fails the parse.
        Element detail = soapFault.requireChild("detail");
        Element upnpError = detail.requireChild("urn:schemas-upnp-org:control-1-0", "UPnPError");
        // An end listener runs after the element's children, so errorCode and errorDescription are
        // already set when the exception is built.
        upnpError.setEndElementListener(new EndElementListener() {
            public void end() {
                fault = new UpnpException(errorDescription, errorCode);
            }
        });
        upnpError.requireChild("urn:schemas-upnp-org:control-1-0", "errorCode").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // A code that is not numeric throws NumberFormatException out of parse.
                errorCode = Integer.parseInt(body);
            }
        });
        upnpError.requireChild("urn:schemas-upnp-org:control-1-0", "errorDescription").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                errorDescription = body;
            }
        });

        // Driver adapts an XmlPull parser to the SAX XMLReader interface that the android.sax
        // handler needs.
        XMLReader xmlreader = new Driver();
        xmlreader.setContentHandler(root.getContentHandler());
        xmlreader.parse(new InputSource(in));

        // A fault takes precedence over any argument values collected in the same parse.
        if (fault != null)
            throw fault;

        return result;
    }
}
