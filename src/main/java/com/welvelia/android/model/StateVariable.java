/*
 * Describes a service state variable through setters only: its name, data type, default value, an
 * optional numeric Range, a list of allowed values and whether it sends events.
 */
package com.welvelia.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StateVariable implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    private String name;

    private String dataType;

    private String defaultValue;

    private Range range;

    private final List<String> allowedValues = new ArrayList<String>();

    private boolean sendEvents;

    /**
     * Events are on by default and stay on unless setSendEvents(false) is called.
     */
    public StateVariable() {
        this.sendEvents = true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    /**
     * Appends in call order; repeating a value stores it twice.
     */
    public void addAllowedValue(String val) {
        this.allowedValues.add(val);
    }

    public void setSendEvents(boolean sendEvents) {
        this.sendEvents = sendEvents;
    }

    /**
     * Numeric bounds held as longs; the step is an Integer, so it stays null until setStep is
     * given a value.
     */
    public static class Range implements Serializable {

        /** Serial version UID. */
        private static final long serialVersionUID = 1L;

        private long minimum;

        private long maximum;

        private Integer step;

        public void setMinimum(long minimum) {
            this.minimum = minimum;
        }

        public void setMaximum(long maximum) {
            this.maximum = maximum;
        }

        public void setStep(Integer step) {
            this.step = step;
        }
    }
}
