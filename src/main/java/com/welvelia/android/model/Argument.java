/*
 * Describes one action argument: its name, its IN or OUT direction, whether it is the return
 * value, and the name of its related state variable.
 */
package com.welvelia.android.model;

import java.io.Serializable;

public class Argument implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The name of the argument. */
    private String name;

    private Direction direction;

    private boolean returnValue;

    private String relatedStateVariable;


    /**
     * Action filters arguments on these two values when building input pairs and output lists.
     */
    public enum Direction {
        IN,
        OUT;
    }

    public String getName() {
        return name;
    }

    public void setName(String p_name) {
        this.name = p_name;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction p_dir) {
        this.direction = p_dir;
    }

    public boolean getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(boolean done) {
        this.returnValue = done;
    }

    public void setRelatedStateVariable(String p_relatedStateVar) {
        this.relatedStateVariable = p_relatedStateVar;
    }

    /**
     * Returns the name alone, which is null until setName is called.
     */
    @Override
    public String toString() {
        return name;
    }
}
