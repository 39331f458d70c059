/*
 * Key identified by a name. Keys are ordered by the String order of their names, and toString
 * always returns an empty string.
 */
package com.welvelia.android.modules;

public class ModuleKey implements Comparable{
    private String name;

    /**
     * The cast means comparing with anything but a ModuleKey throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return this.compareKey((ModuleKey) o);
    }

    public ModuleKey(String name) {
        this.name = name;
    }
    public String toString() {
        String str = "";

        return str;
    }

    public int compareKey (ModuleKey key) {
        return name.compareTo(key.getName());
    }

    public String getName() {
        return name;
    }
}
