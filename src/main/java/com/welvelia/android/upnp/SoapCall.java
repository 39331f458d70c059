/*
 * Sends one UPnP SOAP action over HTTP and turns the reply into a SoapResponse. execute resolves
 * the request URL, writes an envelope built by buildEnvelope, buildBody and buildElement, then
 * hands the reply stream to SoapParser along with the action's declared output arguments. If an
 * IOException occurs after the connection opens, the error stream is parsed instead, so a SOAP
 * fault can still come through as UpnpException. Every failure is thrown as SoapException, and the
 * connection is disconnected in finally on every path. call() exposes execute so the call can be
 * submitted as a Callable.
 */
package com.welvelia.android.upnp;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import com.welvelia.android.model.NameValuePair;
import com.welvelia.android.model.Service2;
import com.welvelia.android.util2.UrlUtils;

final class SoapCall implements Callable {

    private final static String TAG = SoapCall.class.getSimpleName();

    private final String action;

    private final List<NameValuePair> parameters;

    private final String endpoint;

    private final Service2 descriptor;

    /**
     * String.format fills the %s with the action element. Lines end in CRLF.
     */
    private static String ENVELOPE_TEMPLATE =
                "<?xml version=\"1.0\"?>\r\n"
                    + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n"
                    + "    <s:Body>\r\n"
                    + "%s"
                    + "    </s:Body>\r\n"
                    + "</s:Envelope>\r\n";

    SoapCall(Service2 descriptor, String action, String endpoint, List<NameValuePair> parameters) {
        this.endpoint = endpoint;
        this.descriptor = descriptor;
        this.parameters = parameters;
        this.action = action;
    }

    public SoapResponse execute() throws SoapException {
        String path = descriptor.getEventSubUrl();
        HttpURLConnection conn = null;
        SoapParser soapParser = new SoapParser();

        try {
            // The service's getEventSubUrl path is resolved against endpoint with
            // UrlUtils.resolve.
            URL url = new URL(UrlUtils.resolve(endpoint, path));

            conn = (HttpURLConnection) url.openConnection();
            // Enabling output makes HttpURLConnection send the envelope as a POST body.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(NetworkTimeouts.connectTimeout);
            conn.setReadTimeout(NetworkTimeouts.readTimeout);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // The header value is quoted and joins the service type and the action with "#".
            conn.setRequestProperty("SOAPACTION", "\"" + descriptor.getServiceType() + "#" + action + "\"");

            String envelope = buildEnvelope(descriptor, action, parameters);

            OutputStream os = conn.getOutputStream();
            // The envelope is encoded as UTF-8 to match the charset declared in Content-Type.
            os.write(envelope.getBytes("utf-8"));
            os.flush();

            // Sends the request and reads the status. For an error status, the following
            // getInputStream throws IOException, which sends control to the error-stream branch
            // below.
            conn.getResponseCode();

                InputStream in = conn.getInputStream();
                try {
                    // The parser reads only the output arguments that the service description
                    // declares for this action.
                    return soapParser.parse(in, descriptor.getServiceType(), action, descriptor.getDescription().findAction(action).getOutputArguments());
                } catch (XmlPullParserException e) {
                    throw new SoapException(e);
                } catch (SAXException e) {
                    throw new SoapException(e);
                } catch (UpnpException e) {
                    throw new SoapException(e);
                }

        } catch (IOException e) {
            // An HTTP error status may still carry a SOAP fault in the error stream
            if (conn != null) {
                InputStream in = conn.getErrorStream();
                try {
                    return soapParser.parse(in, descriptor.getServiceType(), action, descriptor.getDescription().findAction(action).getOutputArguments());
                } catch (XmlPullParserException e2) {
                    // If the error stream cannot be parsed, the original IOException is wrapped
                    // rather than the parse error. A parsed UPnP fault wraps the fault itself.
                    throw new SoapException(e);
                } catch (SAXException e2) {
                    throw new SoapException(e);
                } catch (UpnpException e2) {
                    throw new SoapException(e2);
                } catch (IOException e2) {
                    throw new SoapException(e);
                }
            } else {
                // conn is still null only when building the URL or opening the connection failed.
                throw new SoapException(e);
            }
        } finally {
            // Runs after the returns above too, so the connection is released on success and on
            // failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public Object call() throws Exception {
        return execute();
    }

    private String buildEnvelope(Service2 descriptor, String action, List<NameValuePair> parameters) {
        return String.format(ENVELOPE_TEMPLATE, buildBody(descriptor, action, parameters));
    }

    /**
     * Builds the action element with one child per parameter. For example, action "Play" with the
     * parameter (InstanceID, "0") gives <u:Play xmlns:u="..."> containing
     * <InstanceID>0</InstanceID>. A null parameter list gives an empty action element.
     */
    private String buildBody(Service2 descriptor, String action, List<NameValuePair> parameters) {
        String arguments = "";
        if (parameters != null) {
            for (NameValuePair p : parameters) {
                arguments += "            " + buildElement(p.getName(), p.getValue()) + "\r\n";
            }
        }

        return "        <u:" + action + " xmlns:u=\"" + descriptor.getServiceType() + "\">\r\n" + arguments + "        </u:" + action + ">\r\n";
    }

    private String buildElement(String name, String value) {
        // A null or empty value becomes <name/>. Other values are escaped, so "a<b" is written as
        // <name>a&lt;b</name>.
        return TextUtils.isEmpty(value) ? "<" + name + "/>" : "<" + name + ">" + TextUtils.htmlEncode(value) + "</" + name + ">";
    }

}
