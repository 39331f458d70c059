/*
 * Holds the output arguments of one SOAP reply as name/value pairs in arrival order, plus an
 * optional return value. SoapParser adds pairs and sets the return value. Callers look up values
 * by name.
 */
package com.welvelia.android.upnp;

import android.text.TextUtils;

import com.welvelia.android.model.NameValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SoapResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final static String TAG = SoapResponse.class.getSimpleName();

    private final List<NameValuePair> parameters = new LinkedList<NameValuePair>();

    private String returnValue;

    public void setReturnValue(String value) {
        this.returnValue = value;
    }

    public void addParameter(NameValuePair x) {
        this.parameters.add(x);
    }

    /**
     * A linear scan that returns the first pair with a matching name, so a later duplicate is
     * never returned. Returns null if no name matches.
     */
    public NameValuePair findParameter(String name) {
        for (NameValuePair p : parameters) {
            if (p.getName().equals(name))
                return p;
        }
        return null;
    }

    public String getValue(String name) {
        NameValuePair p = findParameter(name);
        // Returns null both when the name is absent and when its value is null.
        return p != null ? p.getValue() : null;
    }

    /**
     * Joins the pairs in order. For example, two pairs give "A: 1, B: 2", and an empty response
     * gives an empty string.
     */
    public String toString() {
        List<String> fields = new ArrayList<String>(parameters.size());
        for (NameValuePair p : parameters) {
            fields.add(p.getName() + ": " + p.getValue());
        }
        return TextUtils.join(", ", fields);
    }
}
