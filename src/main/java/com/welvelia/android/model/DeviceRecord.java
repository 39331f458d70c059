/*
 * Pairs a Device with a numeric id, a position and a label string.
 */
package com.welvelia.android.model;

public class DeviceRecord {

    private int id;

    private int position;

    private String label;

    private Device device;

    public int getId() {
        return id;
    }

    public void setId(int p_id) {
        this.id = p_id;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int p_pos) {
        this.position = p_pos;
    }

    public void setLabel(String p_label) {
        this.label = p_label;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device d) {
        this.device = d;
    }

    /**
     * Copies the label into the base URL of the device and of its direct embedded devices only;
     * deeper levels keep their own. The device must be set first.
     */
    public void applyLabel() {
        device.setBaseUrl(this.label);
        for (Device d : device.getEmbeddedDevices()) {
            d.setBaseUrl(this.label);
        }
    }
}
