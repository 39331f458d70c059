/*
 * Copies the current value out of an ObservableValue on each notification, caches it, and passes
 * it on to the subclass through onValueChanged.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import java.util.Observable;
import java.util.Observer;

/**
 * Observer of an {@link ObservableValue}.
 */
public abstract class ValueObserver<T> implements Observer {

    T value;

    public T getValue() {
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void update(Observable o, Object arg) {
        // Updates from any other Observable type are ignored.
        if (o instanceof ObservableValue) {
            value = ((ObservableValue<T>) o).getValue();
            onValueChanged(value);
        }
    }

    public abstract void onValueChanged(T newValue);
}
