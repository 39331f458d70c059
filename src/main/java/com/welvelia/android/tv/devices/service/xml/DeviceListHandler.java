/*
 * Collects devices from an XML device list while the inherited handler tracks error elements. A
 * device element counts only inside a user element: it opens a builder with its deviceId
 * attribute, the deviceDesc and deviceOs texts fill in description and OS, and the device is added
 * to l when it closes, if the builder reports it valid. Elements are told apart by the hash of
 * their local name.
 */
package com.welvelia.android.tv.devices.service.xml;

import com.welvelia.android.tv.model.device.Device;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class DeviceListHandler extends ErrorResponseHandler {
    private static final int DEVICE_HASH = "device".hashCode();
    private static final int USER_HASH = "user".hashCode();

    /**
     * Order matters, because endElement maps index 0 to description and index 1 to OS.
     */
    private static final int[] DEVICE_FIELD_HASHES = new int[]{
            "deviceDesc".hashCode(),
            "deviceOs".hashCode()
    };

    private boolean inUser = false, inDevice = false;
    private final StringBuilder buffer = new StringBuilder();
    private boolean inField = false;

    public List<Device> l = new ArrayList<Device>();
    private Device.DeviceBuilder d = null;

    @Override
    public void startElement(String uri, String localName, String qname, Attributes attributes) {
        if (ignored) return;
        super.startElement(uri, localName, qname, attributes);
        inField = false;
        // Every start tag clears the buffer, and text is kept only inside the two field elements,
        // so a parent's text never mixes in.
        buffer.setLength(0);
        int hash = localName.hashCode();

        if (hash == USER_HASH) {
            inUser = true;
        } else if (hash == DEVICE_HASH) {
            if (inUser) {
                // A device outside a user element opens no builder, and field texts read outside a
                // device are dropped by the inDevice checks in endElement.
                d = Device.builder().setId(getStringAttribute(attributes, "deviceId"));
                inDevice = true;
            }
        } else {
            for (int i = 0; i < DEVICE_FIELD_HASHES.length; i++) {
                if (hash == DEVICE_FIELD_HASHES[i]) {
                    inField = true;
                    break;
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (ignored) return;
        super.characters(ch, start, length);
        if (inField) {
            buffer.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qname) {
        if (ignored) return;
        super.endElement(uri, localName, qname);
        inField = false;
        int hash = localName.hashCode();
        if (hash == USER_HASH) {
            inUser = false;
        } else if (hash == DEVICE_HASH) {
            if (inDevice) {
                if (d.isValid()) {
                    if (inDevice) {
                        // Every accepted device is tagged DSL.
                        d.setConnectionType(Device.ConnectionType.DSL);
                    }
                    // Nothing here clears l, so it keeps growing when the same handler parses
                    // again.
                    l.add(d.build());
                }
                inDevice = false;
            }
        } else {
            for (int i = 0; i < DEVICE_FIELD_HASHES.length; i++) {
                if (hash == DEVICE_FIELD_HASHES[i]) {
                    switch (i) {
                        case 0:
                            if (inDevice) d.setDescription(buffer.toString());
                            break;
                        case 1:
                            if (inDevice) d.setOs(buffer.toString());
                            break;
                    }
                    break;
                }
            }
        }
    }

}
