/*
 * Serializable record of a service's real name, function, description and numeric level, filled
 * through its nested Builder and read through getters. The builder edits one instance, and build
 * returns it as is. isValid lets callers confirm that a usable real name is present before they
 * rely on the result.
 */
package com.welvelia.android.tv.model.common;

import java.io.Serializable;

/**
 * Class to represent a concrete service information model.
 */
public class ServiceInfo2 implements Serializable {

    private static final long serialVersionUID = 1L;

    // ///////////////////////////////////////////////
    // Private attributes for ServiceInfo POJO
    // ///////////////////////////////////////////////
    protected String realName;
    protected String function;
    protected String description;
    protected int level;

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // realName and function are printed only when non-null, each with a trailing separator.
        // description is appended unconditionally with no label, so a null description prints as
        // "null", as in ServiceInfo2{realName=A, null}. level is never printed.
        StringBuffer buf = new StringBuffer();
        buf.append(this.getClass().getSimpleName()).append("{");
        if (realName != null)
            buf.append("realName=").append(realName).append(", ");

        if (function != null)
            buf.append("function=").append(function).append(", ");
        buf.append(description).append("}");
        return buf.toString();
    }

    // ///////////////////////////////////////////////
    // Getters methods for ServiceInfo POJO model
    // ///////////////////////////////////////////////
    public String getRealName() {
        return realName;
    }

    public String getFunction() {
        return function;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Stays 0 unless setLevel was called.
     */
    public int getLevel() {
        return level;
    }

    // ///////////////////////////////////////////////
    // Builder Pattern for ServiceInfo POJO model
    // ///////////////////////////////////////////////

    /**
     * Creates builder to build {@link ServiceInfo2}.
     *
     * @return created builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder to build {@link ServiceInfo2}.
     */
    public static class Builder {
        private ServiceInfo2 info;

        protected Builder() {
            info = new ServiceInfo2();
        }

        public ServiceInfo2 build() {
            return info;
        }

        public boolean isValid() {
            // True only when realName is non-null and something remains after trim: "  " gives
            // false and " A " gives true. build does not call this, so an invalid item can still
            // be built.
            return ((info.realName != null) && (!info.realName.trim().equalsIgnoreCase("")));
        }

        public Builder setRealName(String realName) {
            this.info.realName = realName;
            return this;
        }

        public Builder setFunction(String function) {
            this.info.function = function;
            return this;
        }

        public Builder setDescription(String description) {
            this.info.description = description;
            return this;
        }

        public Builder setLevel(int level) {
            this.info.level = level;
            return this;
        }
    }
}
