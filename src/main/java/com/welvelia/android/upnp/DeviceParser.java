/*
 * Builds a DeviceRecord from a UPnP root device description by binding android.sax listeners to
 * the expected element tree and streaming the XML through an XmlPull-backed SAX driver. parse
 * creates the record, binds the listeners, runs the parse and then reports through the callback.
 * The listeners share mutable fields: the record, the root Device, the embedded Device being
 * built, currentDevice (which receives every per-device property) and the icon and service being
 * filled in. Because of this shared state, one instance handles one parse at a time.
 */
package com.welvelia.android.upnp;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.welvelia.android.model.Attribute;
import com.welvelia.android.model.Device;
import com.welvelia.android.model.DeviceRecord;
import com.welvelia.android.model.Service2;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.sax2.Driver;

/**
 * Parser for UPnP's XML schema for root device xml descriptions.
 *
 */
public class DeviceParser {

    private static final String TAG = DeviceParser.class.getSimpleName();

    /**
     * Every bound element, the root included, is matched on this namespace URI as well as its
     * local name.
     */
    private static final String UPNS = "urn:schemas-upnp-org:device-1-0";

    /**
     * The record built by the current parse; parse replaces it at the start of each call.
     */
    private DeviceRecord rootDevice;
    private Device subDevice;
    /**
     * Target of all device-property listeners: it points to device while the root device's own
     * children are read, and to subDevice between an embedded device's start and end tags.
     */
    private Device currentDevice;
    private Device device;
    /**
     * icon and service are created fresh at each icon or service start tag and handed to
     * currentDevice at the matching end tag.
     */
    private Attribute icon;
    private Service2 service;

    /**
     * Passed to the root Device through setExtraProperties when its start tag is read; embedded
     * devices never receive it.
     */
    Map<String, String> headers = new HashMap<String, String>();

    /**
     * HashMap.put replaces an earlier value with the same name. Call this before parse so the
     * entry is in the map when the root device element opens.
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Parse the root device xml file for its root device.
     *
     * @param stream the xml description
     * @param deviceIp the initial URL base of the root device
     * @param callback receives the root device, or null when its spec version is not 1.x
     */
    public void parse(InputStream stream, String deviceIp, final ResultCallback2<DeviceRecord> callback) {

        // A fresh record per call keeps values from a previous parse out of the result. The label
        // starts as deviceIp and changes only if a URLBase element is present.
        rootDevice = new DeviceRecord();
        rootDevice.setLabel(deviceIp);

        // A new RootElement per call, because the listeners are attached to these Element objects
        // and capture this instance's fields.
        RootElement root = new RootElement(UPNS, "root");
        bindRootElement(root);

        try {
            // Driver adapts an XmlPull parser to the SAX XMLReader interface; the RootElement's
            // content handler routes its events to the bound listeners.
            final XMLReader reader = new Driver();
            reader.setContentHandler(root.getContentHandler());
            reader.parse(new InputSource(stream));

            // The major version is stored with setId and the minor with setPosition. Only major 1
            // with a non-negative minor yields the record: 1.0 or 1.1 passes, while 2.0 gives
            // null.
            if (rootDevice.getId() == 1 && rootDevice.getPosition() >= 0) {
                callback.onSuccess(rootDevice);
            } else {
                callback.onSuccess(null);
            }
        } catch (XmlPullParserException xppe) {
            callback.onError(xppe);
        } catch (IOException ioe) {
            callback.onError(ioe);
        } catch (SAXException saxe) {
            callback.onError(saxe);
        }
    }

    private void bindRootElement(RootElement root) {

        // Fires after the whole document has been read, so applyLabel sees the label after any
        // URLBase has replaced deviceIp.
        root.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                rootDevice.applyLabel();
            }
        });

        // specVersion element
        Element specVersion = root.requireChild(UPNS, "specVersion");

        // specVersion and both its major and minor children are required, so a document without
        // them ends in onError.
        Element cpSpecVerMajor = specVersion.requireChild(UPNS, "major");
        cpSpecVerMajor.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                rootDevice.setId(Integer.parseInt(body));
            }
        });

        Element cpSpecVerMinor = specVersion.requireChild(UPNS, "minor");
        cpSpecVerMinor.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                rootDevice.setPosition(Integer.parseInt(body));
            }
        });

        // urlBase element
        Element urlBase = root.getChild(UPNS, "URLBase");
        urlBase.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                rootDevice.setLabel(body);
            }
        });

        // device element
        final Element cpDevice = root.requireChild(UPNS, "device");
        // The root Device must become currentDevice at its start tag, before the text listeners of
        // its children fire. At the end tag it is stored on the record.
        cpDevice.setElementListener(new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                device = new Device();
                device.setExtraProperties(headers);
                currentDevice = device;
            }

            @Override
            public void end() {
                rootDevice.setDevice(device);
            }
        });

        // The root and embedded device elements get identical property bindings. These write
        // through currentDevice, so the switch done in each start listener decides which Device
        // gets each value.
        bindDeviceProperties(cpDevice);

        // embedded devices
        Element deviceList = cpDevice.getChild(UPNS, "deviceList");
        // Only device elements directly inside the root device's deviceList are bound; devices
        // nested deeper match no listener. deviceList itself is optional, but when present it must
        // contain at least one device.
        Element embeddedDevice = deviceList.requireChild(UPNS, "device");
        embeddedDevice.setElementListener(new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                subDevice = new Device();
                currentDevice = subDevice;
            }

            @Override
            public void end() {
                // Restoring currentDevice sends root-level elements that follow deviceList back to
                // the root device. For example, a serviceList placed after deviceList adds its
                // services to the root.
                device.addEmbeddedDevice(subDevice);
                currentDevice = device;
            }
        });

        bindDeviceProperties(embeddedDevice);
    }

    /**
     * deviceType, friendlyName, manufacturer, modelName and UDN are required; a missing one raises
     * a SAXException when the device element closes. The other properties, iconList and
     * serviceList are optional.
     */
    private void bindDeviceProperties(Element deviceType) {
        Element deviceTypeElement = deviceType.requireChild(UPNS, "deviceType");
        deviceTypeElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentDevice.setDeviceType(body);
            }
        });

        Element friendlyName = deviceType.requireChild(UPNS, "friendlyName");
        friendlyName.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentDevice.setFriendlyName(body);
            }
        });

        Element manufacturer = deviceType.requireChild(UPNS, "manufacturer");
        manufacturer.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentDevice.setManufacturer(body);
            }
        });

        Element modelDescription = deviceType.getChild(UPNS, "modelDescription");
        modelDescription.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentDevice.setModelDescription(body);
            }
        });

        Element modelName = deviceType.requireChild(UPNS, "modelName");
        modelName.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentDevice.setModelName(body);
            }
        });

        Element modelNumber = deviceType.getChild(UPNS, "modelNumber");
        modelNumber.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentDevice.setModelNumber(body);
            }
        });

        Element modelUrl = deviceType.getChild(UPNS, "modelURL");
        modelUrl.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentDevice.setModelUrl(body);
            }
        });

        Element serialNumber = deviceType.getChild(UPNS, "serialNumber");
        serialNumber.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentDevice.setSerialNumber(body);
            }
        });

        Element udn = deviceType.requireChild(UPNS, "UDN");
        udn.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentDevice.setUdn(body);
            }
        });

        Element upc = deviceType.getChild(UPNS, "UPC");
        upc.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentDevice.setUpc(body);
            }
        });

        // icon list
        Element iconList = deviceType.getChild(UPNS, "iconList");
        // One binding serves every repeated icon element; each repetition gets a new object from
        // the start listener.
        Element cpIcon = iconList.getChild(UPNS, "icon");
        bindIconElement(cpIcon);

        // service list
        Element serviceList = deviceType.getChild(UPNS, "serviceList");
        Element cpService = serviceList.getChild(UPNS, "service");
        bindServiceElement(cpService);
    }

    /**
     * All five icon children are required. width, height and depth go through Integer.parseInt, so
     * "48" becomes 48 while a body such as "48px" throws NumberFormatException.
     */
    private void bindIconElement(final Element cpIcon) {

        cpIcon.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                icon = new Attribute();
            }
        });

        Element mimeType = cpIcon.requireChild(UPNS, "mimetype");
        mimeType.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                icon.setName(body);
            }
        });

        Element width = cpIcon.requireChild(UPNS, "width");
        width.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                icon.setOrder(Integer.parseInt(body));
            }
        });

        Element height = cpIcon.requireChild(UPNS, "height");
        height.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                icon.setCount(Integer.parseInt(body));
            }
        });

        Element depth = cpIcon.requireChild(UPNS, "depth");
        depth.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                icon.setSize(Integer.parseInt(body));
            }
        });

        Element iconUrl = cpIcon.requireChild(UPNS, "url");
        iconUrl.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                icon.setValue(body);
            }
        });

        cpIcon.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // The icon goes to whichever device currentDevice points to when the icon closes:
                // the embedded device inside deviceList, the root device elsewhere.
                currentDevice.addAttribute(icon);
            }
        });
    }

    /**
     * Same pattern as icons: a new Service2 at each service start tag, filled by its five required
     * children, then attached to currentDevice at the end tag.
     */
    private void bindServiceElement(Element serviceElement) {


        serviceElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                service = new Service2();
            }
        });

        Element serviceTypeElement = serviceElement.requireChild(UPNS, "serviceType");
        serviceTypeElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                service.setServiceType(body);
            }
        });

        Element serviceId = serviceElement.requireChild(UPNS, "serviceId");
        serviceId.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                service.setServiceId(body);
            }
        });

        Element controlUrl = serviceElement.requireChild(UPNS, "SCPDURL");
        controlUrl.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                service.setControlUrl(body);
            }
        });

        Element eventSubUrl = serviceElement.requireChild(UPNS, "controlURL");
        eventSubUrl.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                service.setEventSubUrl(body);
            }
        });

        Element scpdUrl = serviceElement.requireChild(UPNS, "eventSubURL");
        scpdUrl.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                service.setScpdUrl(body);
            }
        });

        serviceElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Services of an embedded device are attached to it, not to the root, because
                // currentDevice is switched only at the embedded device's end tag.
                currentDevice.addService(service);
            }
        });
    }
}
