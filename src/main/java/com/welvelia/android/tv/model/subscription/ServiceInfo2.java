/*
 * Describes a service by name, label, kind and source, with extra attributes. Instances are filled
 * through ServiceInfoBuilder, whose setters write into one instance, and they are ordered by name
 * and equal when name, label, kind and source all match.
 */
package com.welvelia.android.tv.model.subscription;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ServiceInfo2 implements Serializable, Comparable {

    /**
     * A fixed id keeps serialized instances readable after compatible class changes.
     */
    private static final long serialVersionUID = 3232234526579613762L;

    public enum Kind {
        FIXE, MOBILE, OTT
    }


    public enum Source {
        SFR_ACCOUNT, SFR_AGS, NC
    }


    protected Kind type;
    protected Source source;
    protected String name;

    protected String label;
    /**
     * Transient, so it is not serialized; Java deserialization does not run this initializer and
     * leaves the field null, which getAttribute guards against.
     */
    protected transient Map<String, Object> attributes = new HashMap<>();

    @Override
    public int compareTo(Object another) {
        return compareNames((ServiceInfo2) another);
    }


    public int compareNames(ServiceInfo2 another) {
        // Orders lexicographically by name, but gives 0 when either name is null or empty or the
        // argument is null.
        return (!TextUtils.isEmpty(name))
                ? (another != null && !TextUtils.isEmpty(another.name) ? name.compareTo(another.getName()) : 0)
                : 0;
    }

    @Override
    public String toString() {
        return "";
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public Kind getType() {
        return type;
    }

    public Source getSource() {
        return source;
    }

    public Object getAttribute(String key) {
        return attributes != null
                ? attributes.get(key)
                : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ServiceInfo2 that = (ServiceInfo2) o;

        // Attributes play no part in equality. Name and label are dereferenced directly, so equals
        // and hashCode expect name, label, type and source to be set.
        if (!getName().equals(that.getName()))
            return false;
        if (!getLabel().equals(that.getLabel()))
            return false;
        if (getType() != that.getType())
            return false;
        return getSource() == that.getSource();

    }


    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the usual 31 multiplier, so equal objects
        // get equal hash codes.
        int result = getName().hashCode();
        result = 31 * result + getLabel().hashCode();
        result = 31 * result + getType().hashCode();
        result = 31 * result + getSource().hashCode();
        return result;
    }

    public static final ServiceInfoBuilder builder() {
        return new ServiceInfoBuilder();
    }


    public static class ServiceInfoBuilder {

        private ServiceInfo2 serviceInfo;

        protected ServiceInfoBuilder() {
            this.serviceInfo = new ServiceInfo2();
        }

        public ServiceInfo2 build() {
            return serviceInfo;
        }

        public ServiceInfoBuilder setName(String name) {
            serviceInfo.name = name;
            return this;
        }

        public ServiceInfoBuilder setLabel(String label) {
            serviceInfo.label = label;
            return this;
        }

        public ServiceInfoBuilder setType(Kind type) {
            serviceInfo.type = type;
            return this;
        }

        public ServiceInfoBuilder setSource(Source source) {
            serviceInfo.source = source;
            return this;
        }

        public ServiceInfoBuilder putAttribute(String key, Object value) {
            // Writes into the map created with the instance; values set here are lost if the built
            // object is serialized and read back.
            serviceInfo.attributes.put(key, value);
            return this;
        }

    }


}
