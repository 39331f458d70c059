package com.welvelia.android.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Full description of an UPnP service.
 *
 */
public class ServiceDescription implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The major version. */
    private int major;

    /** The minor version. */
    private int minor;

    /** The list of actions proposed by the UPnP service. */
    private final List<Action> actions = new LinkedList<Action>();

    /** The list of state variables of the UPnP service. */
    private final List<StateVariable> stateVariables = new LinkedList<StateVariable>();

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void addAction(Action a) {
        actions.add(a);
    }

    public void addStateVariable(StateVariable v) {
        stateVariables.add(v);
    }

    /**
     * TextUtils.equals accepts nulls, so a null name matches an action whose name is null. When
     * names are duplicated the action added first wins. Returns null if nothing matches.
     */
    public Action findAction(String p_actionName) {
        Action action = null;
        for (Action a : actions) {
            if (TextUtils.equals(p_actionName, a.getName())) {
                action = a;
                break;
            }
        }
        return action;
    }
}
