package com.welvelia.android.model;

import java.io.Serializable;

/**
 * Logical representation of an UPnP service.
 */
public class Service2 implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The service type used as URN. */
    private String serviceType;

    /** The service id used as URN. */
    private String serviceId;

    private String controlUrl;

    private String eventSubUrl;

    private String scpdUrl;

    /** Full description of the service used to describe the variables and the actions. */
    private ServiceDescription description;

    public String getServiceType() {
        return this.serviceType;
    }

    public void setServiceType(String p_serviceType) {
        this.serviceType = p_serviceType;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    /**
     * Device.findService matches services by the start of this id, so it must be set to a non-null
     * value before the service is added to a device.
     */
    public void setServiceId(String p_serviceId) {
        this.serviceId = p_serviceId;
    }

    public String getControlUrl() {
        return this.controlUrl;
    }

    public void setControlUrl(String p_ctrlUrl) {
        this.controlUrl = p_ctrlUrl;
    }

    public String getEventSubUrl() {
        return this.eventSubUrl;
    }

    public void setEventSubUrl(String p_eventSubUrl) {
        this.eventSubUrl = p_eventSubUrl;
    }

    public void setScpdUrl(String p_scpdUrl) {
        this.scpdUrl = p_scpdUrl;
    }

    public ServiceDescription getDescription() {
        return description;
    }

    /**
     * Stays null until this is called, so callers of getDescription must handle null.
     */
    public void setDescription(ServiceDescription description) {
        this.description = description;
    }
}
