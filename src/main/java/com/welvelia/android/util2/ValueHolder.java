package com.welvelia.android.util2;

/**
 * The value holder is used to return a value as a parameter reference.
 * 
 */
public class ValueHolder<T> {

    /** The value. */
    public T mValue;

    /**
     * Instantiates a new value holder.
     */
    public ValueHolder() {

        // Leaves mValue null until the callee stores a result that the caller reads back after the
        // call.
        super();
    }

    /**
     * Instantiates a new value holder with an initial value.
     * 
     * @param initialValue
     *            the initial value
     */
    public ValueHolder(final T initialValue) {

        mValue = initialValue;
    }
}
