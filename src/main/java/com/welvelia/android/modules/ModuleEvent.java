/*
 * Event identified by a name. Events are ordered by the String order of their names, and toString
 * always returns an empty string.
 */
package com.welvelia.android.modules;

public class ModuleEvent  implements Comparable {

    private String name;

    /**
     * The cast means comparing with anything but a ModuleEvent throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return this.compareEvent((ModuleEvent) o);
    }

    public ModuleEvent(String name) {
        this.name = name;
    }
    public String toString() {
        String str = "";

        return str;
    }

    public int compareEvent (ModuleEvent event) {
        return name.compareTo(event.getName());
    }

    protected String getName() {return name;}

}
