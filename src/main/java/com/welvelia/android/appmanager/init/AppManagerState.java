package com.welvelia.android.appmanager.init;

/**
 * Holds the state of the app manager.
 */
public class AppManagerState {

    /**
     * Reset flag
     */
    public boolean resetRequired = false;

    /**
     * Pending flag
     */
    public boolean pending = false;

    /**
     * Set when the reset flag was changed.
     */
    public boolean changed = false;

    /**
     * label has no default and stays null until a caller sets it.
     */
    public String label;

    /**
     * Set when push alerts are to be held back; nothing in the stored state sets it.
     */
    public boolean inBackground = false;

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        return s.toString();
    }

}
