/*
 * Collects each host element inside the response root as a HostEntry, copying its attributes. A
 * host is added only when its closing tag arrives, so the list keeps document order. Hosts inside
 * an err element never reach these hooks.
 */
package com.welvelia.android.tv.remote.discovery.xml;

import com.welvelia.android.tv.remote.discovery.model.HostEntry;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HostsParser extends BaseXmlHandler {

    protected enum State {
        PARSING_INIT,
        PARSING_HOST
    }

    protected State state = State.PARSING_INIT;

    /**
     * getHosts returns this list itself, so the caller sees any later additions.
     */
    protected List<HostEntry> hosts = new LinkedList<HostEntry>();
    protected HostEntry currentHost = null;

    public List<HostEntry> getHosts() {
        return this.hosts;
    }

    @Override
    public void parseStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        switch (state) {
            case PARSING_INIT:
                if (localName.equalsIgnoreCase("host")) {
                    currentHost = new HostEntry();
                    // Attributes.getValue returns null for an absent attribute, so missing fields
                    // stay null; loadHosts then drops a host that has no mac.
                    currentHost.name = attributes.getValue("name");
                    currentHost.ip = attributes.getValue("ip");
                    currentHost.mac = attributes.getValue("mac");
                    currentHost.iface = attributes.getValue("iface");
                    currentHost.probe = attributes.getValue("probe");
                    currentHost.alive = attributes.getValue("alive");
                    currentHost.type = attributes.getValue("type");
                    currentHost.status = attributes.getValue("status");

                    // While in PARSING_HOST, nested start tags are ignored, including another
                    // host, and the next closing host tag ends the entry.
                    state = State.PARSING_HOST;
                }
                break;
        }
    }

    @Override
    public void parseEndElement(String uri, String localName, String qName) throws SAXException {

        switch (state) {
            case PARSING_HOST:
                if (localName.equalsIgnoreCase("host")) {
                    hosts.add(currentHost);
                    currentHost = null;
                    state = State.PARSING_INIT;
                }
                break;
        }

    }
}
