/*
 * Serializable pair of two strings, both null until set through the setters; ServiceDefinition
 * keeps ordered lists of these for its input, output and event arguments.
 */
package com.welvelia.android.upnp.service.model;

import java.io.Serializable;

public class NameValuePair implements Serializable {

    // === Static data =========================================

    private static final long serialVersionUID = 1L;


    // === Instance data =======================================

    private String name;
    private String value;


    // === Implementation ======================================

    public NameValuePair() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
