/*
 * Turns the text of one SSDP message into an object with final header fields. parse skips the
 * first line, reads each following line as a header and keeps Cache-Control, EXT, Location,
 * Server, ST and USN, then builds the object only if all but EXT were found. The constructor
 * classifies the message as AV, DIAL or UNKNOWN from the part of USN after '::' or from ST, and
 * SsdpReceiver reports only AV and DIAL responses.
 */
package com.welvelia.android.ssdp;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.ParseException;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.LineParser;
import org.apache.http.util.CharArrayBuffer;

public class SsdpResponse {

    private static final String TAG = SsdpResponse.class.getSimpleName();

    private final String cacheControl;

    /**
     * True when an EXT header appeared at all; its value is never read.
     */
    private final boolean ext;

    private final String location;

    private final String server;

    private final String searchTarget;

    private final String usn;

    /**
     * Set once in the constructor from usn and searchTarget.
     */
    private final ServiceType type;

    public enum ServiceType {
        AV,
        DIAL,
        UNKNOWN
    }

    //Cache-Control, EXT, Location, Server, ST, USN

    private SsdpResponse(String cacheControl, String location, String server, String searchTarget, String usn,
                         boolean ext) {
        this.cacheControl = cacheControl;
        this.location = location;
        this.server = server;
        this.searchTarget = searchTarget;
        this.usn = usn;
        this.ext = ext;

        // TextUtils.split gives an empty array for an empty USN, which falls to UNKNOWN;
        // 'uuid:abc::upnp:rootdevice' gives ['uuid:abc', 'upnp:rootdevice'], which becomes AV.
        String[] tokens = TextUtils.split(usn, "::");
        if (tokens.length > 0) {
            String r = null;
            // A USN with no '::' yields one token, so r stays null and only the ST value can
            // decide the type.
            if (tokens.length > 1) {
                r = tokens[1];
            }
            // The root-device test runs first, so a message whose USN ends in the DIAL URN but
            // whose ST is upnp:rootdevice is still AV.
            if (TextUtils.equals(r, "upnp:rootdevice") || TextUtils.equals(searchTarget, "upnp:rootdevice")) {
                type = ServiceType.AV;
            } else if (TextUtils.equals(r, "urn:dial-multiscreen-org:service:dial:1")
                    || TextUtils.equals(searchTarget, "urn:dial-multiscreen-org:service:dial:1")) {
                type = ServiceType.DIAL;
            } else {
                type = ServiceType.UNKNOWN;
            }
        } else {
            type = ServiceType.UNKNOWN;
        }
    }

    /**
     * Reads the message line by line and keeps the last value seen for each of the six headers,
     * matching names without regard to case; it returns null when a required header is absent or a
     * line cannot be parsed.
     */
    public static SsdpResponse parse(String response) {
        SsdpResponse result = null;
        String cacheControl = null;
        boolean ext = false;
        String location = null;
        String server = null;
        String searchTarget = null;
        String usn = null;
        try {
            BufferedReader br = new BufferedReader(new StringReader(response));
            LineParser lp = new BasicLineParser();

            // Discards the first line, the status or request line, which is not a header.
            br.readLine();
            String line;
            while ((line = br.readLine()) != null) {
                // Blank lines, such as the empty line ending the header block, are skipped before
                // header parsing.
                if (!line.trim().equals("")) {
                    CharArrayBuffer buf = new CharArrayBuffer(line.length());
                    buf.append(line);
                    // BasicLineParser throws ParseException for a line with no colon; that is
                    // caught below, so one bad line makes the whole parse yield null.
                    Header h = lp.parseHeader(buf);
                    // Locale.US keeps lowercasing independent of the device locale, so 'LOCATION'
                    // still becomes 'location' where locale rules would alter the letter I.
                    String hName = h.getName().toLowerCase(Locale.US);
                    String hValue = h.getValue();
                    if (hName.equals("cache-control")) {
                        cacheControl = hValue;
                    } else if (hName.equals("ext")) {
                        ext = true;
                    } else if (hName.equals("location")) {
                        location = hValue;
                    } else if (hName.equals("server")) {
                        server = hValue;
                    } else if (hName.equals("st")) {
                        searchTarget = hValue;
                    } else if (hName.equals("usn")) {
                        usn = hValue;
                    }
                }
            }

            // Cache-Control, Location, Server, ST and USN are all required; EXT may be absent.
            if (cacheControl == null
                    || location == null
                    || server == null
                    || searchTarget == null
                    || usn == null) {
                return null;
            }

            result = new SsdpResponse(cacheControl, location, server, searchTarget, usn, ext);

        } catch (ParseException e) {
        } catch (IOException e) {
        }
        return result;
    }

    public String getCacheControl() {
        return cacheControl;
    }

    public String getLocation() {
        return location;
    }

    public String getUsn() {
        return usn;
    }

    public ServiceType getServiceType() {
        return type;
    }

    /**
     * Covers the six header fields but not type, which is derived from usn and searchTarget, so
     * equal responses still hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cacheControl == null) ? 0 : cacheControl.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (ext ? 1231 : 1237);
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        result = prime * result + ((searchTarget == null) ? 0 : searchTarget.hashCode());
        result = prime * result + ((server == null) ? 0 : server.hashCode());
        result = prime * result + ((usn == null) ? 0 : usn.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        SsdpResponse other = (SsdpResponse) obj;
        if (cacheControl == null) {
            if (other.cacheControl != null) {
                return false;
            }
        } else if (!cacheControl.equals(other.cacheControl)) {
            return false;
        }
        if (ext != other.ext) {
            return false;
        }
        if (location == null) {
            if (other.location != null) {
                return false;
            }
        } else if (!location.equals(other.location)) {
            return false;
        }
        if (searchTarget == null) {
            if (other.searchTarget != null) {
                return false;
            }
        } else if (!searchTarget.equals(other.searchTarget)) {
            return false;
        }
        if (server == null) {
            if (other.server != null) {
                return false;
            }
        } else if (!server.equals(other.server)) {
            return false;
        }
        if (usn == null) {
            if (other.usn != null) {
                return false;
            }
        } else if (!usn.equals(other.usn)) {
            return false;
        }
        return true;
    }
}
