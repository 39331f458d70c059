/*
 * Holds one value and notifies registered java.util.Observer instances when setValue replaces it
 * or when notifyChanged is called.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import java.util.Observable;

/**
 * Observable holder of a single value.
 */
public class ObservableValue<T> extends Observable {

    T value;

    public ObservableValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        // setChanged must come before notifyObservers, otherwise Observable skips the
        // notification.
        setChanged();
        notifyObservers();
    }

    /**
     * Lets callers notify observers after changing the held object in place, when setValue is not
     * called.
     */
    public void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    @Override
    public String toString() {
        // When no value is held, the text falls back to Observable's default.
        if (value != null) {
            return value.toString();
        } else {
            return super.toString();
        }
    }
}
