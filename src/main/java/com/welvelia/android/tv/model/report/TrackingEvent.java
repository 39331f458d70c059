/*
 * Base for tracking events, generic over an enum type T and an enum key K. Each may instead be
 * given as a free-form string (dynamicType, dynamicKey), and every event carries a string value.
 * Subclasses fill the protected fields, and readers use the getters.
 */
package com.welvelia.android.tv.model.report;

public abstract class TrackingEvent<T extends Enum<?>, K extends Enum<?>> {

    protected T type;
    protected String dynamicType;
    protected K key;
    protected String dynamicKey;
    protected String value;

    @Override
    public String toString() {
        // Lists only non-null fields. The fields before value keep a trailing ", ", so an event
        // with only type set prints as "Name={type=X, }".
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("={");
        if (type != null) {
            buffer.append("type=").append(type).append(", ");
        }
        if (dynamicType != null) {
            buffer.append("dynamicType=").append(dynamicType).append(", ");
        }
        if (key != null) {
            buffer.append("key=").append(key).append(", ");
        }
        if (dynamicKey != null) {
            buffer.append("dynamicKey=").append(dynamicKey).append(", ");
        }
        if (value != null) {
            buffer.append("value=").append(value);
        }
        return buffer.append("}").toString();
    }


    public T getType() {
        return type;
    }

    public String getDynamicType() {
        return dynamicType;
    }

    public K getKey() {
        return key;
    }

    public String getDynamicKey() {
        return dynamicKey;
    }

    public String getValue() {
        return value;
    }
}
