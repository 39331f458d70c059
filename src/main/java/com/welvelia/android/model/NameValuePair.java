/*
 * Pairs an argument name with a string value; with no setters, a pair keeps what it was built
 * with.
 */
package com.welvelia.android.model;

import java.io.Serializable;

public class NameValuePair implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
