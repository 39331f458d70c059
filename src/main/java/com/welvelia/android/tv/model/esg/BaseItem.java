/*
 * Abstract named item: subclasses set the name through the protected setter and must report
 * whether they are enabled.
 */
package com.welvelia.android.tv.model.esg;

/**
 * Base class for named items.
 */
public abstract class BaseItem {

    protected String name;

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public abstract boolean isEnabled();

    @Override
    public String toString() {
        return "";
    }
}
