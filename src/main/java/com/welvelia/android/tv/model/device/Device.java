package com.welvelia.android.tv.model.device;

/**
 * Device offers no setters. Values are assigned through DeviceBuilder.
 */
public class Device {

    protected String id;

    protected String description;

    protected String os;

    protected ConnectionType connectionType;

    /**
     * Return the device id.
     *
     * @return the device id, null if none.
     */
    public String getId() {
        return id;
    }

    /**
     * Return the device description.
     *
     * @return the description, null if none.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Return the device connection type
     *
     * @return the connection type, null if none
     */
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Factory for {@link DeviceBuilder}.
     *
     * @return {@link DeviceBuilder}
     */
    public static DeviceBuilder builder() {
        return new DeviceBuilder();
    }

    /**
     * os is printed even though it has no getter. connectionType is printed under the device_type
     * label.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SFRDevice [");
        stringBuilder.append("id=").append(id);
        stringBuilder.append(" description=").append(description);
        stringBuilder.append(" os=").append(os);
        stringBuilder.append(" device_type=").append(connectionType);
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            Device other = (Device) obj;
            if (this.id == null ? other.id != null : !this.id.equals(other.id)) {
                return false;
            } else if (this.description == null ? other.description != null : !this.description.equals(other.description)) {
                return false;
            } else if (this.os == null ? other.os != null : !this.os.equals(other.os)) {
                return false;
            } else if (this.connectionType != other.connectionType) {
                return false;
            }
            return true;
        }
    }

    /**
     * Device builder interface.
     */
    public static class DeviceBuilder {

        /**
         * build() returns this same instance every time. Setters called after build() therefore
         * still change the Device already handed out.
         */
        private Device device;

        /**
         * Constructor.
         */
        protected DeviceBuilder() {
            device = new Device();
        }

        /**
         * Return the built device.
         *
         * @return {@link Device}
         */
        public Device build() {
            return device;
        }

        public boolean isValid() {
            // FIXME IMPLEMENT THIS METHOD !!!
            return true;
        }

        /**
         * Set Device id.
         *
         * @param id
         * @return {@link DeviceBuilder}
         */
        public DeviceBuilder setId(final String id) {
            device.id = id;
            return this;
        }

        /**
         * Set Device description.
         *
         * @param description
         * @return {@link DeviceBuilder}
         */
        public DeviceBuilder setDescription(final String description) {
            device.description = description;
            return this;
        }

        /**
         * Set Device OS.
         *
         * @param os
         * @return {@link DeviceBuilder}
         */
        public DeviceBuilder setOs(final String os) {
            device.os = os;
            return this;
        }

        /**
         * Set Device connection type.
         *
         * @param connectionType connection type
         * @return {@link DeviceBuilder}
         */
        public DeviceBuilder setConnectionType(final ConnectionType connectionType) {
            device.connectionType = connectionType;
            return this;
        }
    }

    public enum ConnectionType {DSL, FTTB}
}
