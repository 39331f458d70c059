/*
 * Models a device as a set of descriptive strings plus three lists: attributes, services and
 * embedded devices, where each embedded device is itself a Device. Builders fill it through the
 * setters and add methods; readers get the live lists back and look a service up with findService,
 * which matches on the start of the service id. The copy constructor gives a second object with
 * the same strings and elements but its own lists.
 */
package com.welvelia.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Logical representation of a target UPnP device.
 *
 */
public class Device implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    private static final String TAG = Device.class.getSimpleName();

    /** List of specifics properties associated with the device. */
    private final List<Attribute> attributes = new LinkedList<Attribute>();

    /** List of embedded devices.*/
    private final List<Device> embeddedDevices = new LinkedList<Device>();

    /** List of service provided by the UPnP target device.*/
    protected final List<Service2> services = new LinkedList<Service2>();

    /** List of extra properties associated with the device. */
    private Map<String, String> extraProperties = new HashMap<String, String>();

    private String deviceType;

    /** The friendly name of the device. */
    private String friendlyName;

    /** The UDN of the device. */
    protected String udn;

    private String modelName;

    private String modelNumber;

    private String serialNumber;

    private String manufacturer;

    private String modelDescription;

    private String modelUrl;

    private String upc;

    private String iconUrl;

    private String dlnaDoc;

    private String deviceId;

    private String baseUrl;

    /**
     * Leaves every string null and every list and the extra-properties map empty.
     */
    public Device() {
        // default constructor
    }

    /**
     * Copies the fourteen string fields and adds every element of the three lists into this
     * object's own lists; the elements themselves are shared, and the extra-properties map stays
     * the new empty one.
     */
    public Device(Device origin) {
        this.deviceType = origin.deviceType;
        this.friendlyName = origin.friendlyName;
        this.udn = origin.udn;
        this.modelName = origin.modelName;
        this.modelNumber = origin.modelNumber;
        this.serialNumber = origin.serialNumber;
        this.manufacturer = origin.manufacturer;
        this.modelDescription = origin.modelDescription;
        this.modelUrl = origin.modelUrl;
        this.upc = origin.upc;
        this.iconUrl = origin.iconUrl;
        this.dlnaDoc = origin.dlnaDoc;
        this.deviceId = origin.deviceId;
        this.baseUrl = origin.baseUrl;
        // Adding to a list of the copy leaves the origin unchanged, but editing a shared
        // Attribute, Service2 or embedded Device is seen through both.
        this.attributes.addAll(origin.attributes);
        this.services.addAll(origin.services);
        this.embeddedDevices.addAll(origin.embeddedDevices);
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(String p_deviceType) {
        this.deviceType = p_deviceType;
    }

    public String getModelNumber() {
        return this.modelNumber;
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }

    public void setFriendlyName(String p_friendlyName) {
        this.friendlyName = p_friendlyName;
    }

    public String getUdn() {
        return this.udn;
    }

    public void setUdn(String p_udn) {
        this.udn = p_udn;
    }

    public void setModelName(String p_modelName) {
        this.modelName = p_modelName;
    }

    public void setModelNumber(String p_modelNumber) {
        this.modelNumber = p_modelNumber;
    }

    public void setSerialNumber(String p_serialNumber) {
        this.serialNumber = p_serialNumber;
    }

    public void setManufacturer(String p_manufacturer) {
        this.manufacturer = p_manufacturer;
    }

    public void setModelDescription(String p_modelDescription) {
        this.modelDescription = p_modelDescription;
    }

    public void setModelUrl(String p_modelUrl) {
        this.modelUrl = p_modelUrl;
    }

    public void setUpc(String p_upc) {
        this.upc = p_upc;
    }

    public void setIconUrl(String p_iconUrl) {
        this.iconUrl = p_iconUrl;
    }

    public void setDlnaDoc(String p_dlnaDoc) {
        this.dlnaDoc = p_dlnaDoc;
    }

    public void setDeviceId(String p_deviceId) {
        this.deviceId = p_deviceId;
    }

    public void setBaseUrl(String p_baseUrl) {
        this.baseUrl = p_baseUrl;
    }

    public void addAttribute(Attribute p_attribute) {
        this.attributes.add(p_attribute);
    }

    /**
     * Returns the list itself, not a copy, so a caller that adds or removes entries changes this
     * device.
     */
    public List<Attribute> getAttributes() {
        return this.attributes;
    }

    public void addService(Service2 svc) {
        this.services.add(svc);
    }

    public List<Service2> getServices() {
        return this.services;
    }

    public void addEmbeddedDevice(Device p_device) {
        this.embeddedDevices.add(p_device);
    }

    public List<Device> getEmbeddedDevices() {
        return this.embeddedDevices;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public String getModelDescription() {
        return this.modelDescription;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    /**
     * Keeps the given map object, replacing the empty one created with the device; later changes
     * the caller makes to that map show here.
     */
    public void setExtraProperties(Map<String, String> p_extraProperties) {
        this.extraProperties = p_extraProperties;
    }

    /**
     * Walks the services in insertion order and returns the first whose id starts with the given
     * text, or null when none does; for example 'urn:upnp-org:serviceId:Render' matches
     * 'urn:upnp-org:serviceId:RenderingControl'.
     */
    public Service2 findService(String p_serviceId) {
        Service2 result = null;
        for (Service2 s : services) {
            if (s.getServiceId().startsWith(p_serviceId)) {
                result = s;
                // Stopping at the first hit means an earlier service wins when several ids share
                // the prefix.
                break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "";
    }
}
