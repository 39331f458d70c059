/*
 * Generic holder of two values that are set once by the constructor and read through getters; the
 * fields are package-visible.
 */
package com.welvelia.android.tv.model.common;

public class Pair2<T1, T2> {
    T1 first;
    T2 second;

    public Pair2(T1 source, T2 compare) {
        first = source;
        second = compare;
    }

    public T1 getFirst() {
        return first;
    }

    public T2 getSecond() {
        return second;
    }
}
