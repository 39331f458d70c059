/*
 * Extends Pair2 with a third value, so a Triple can be used wherever a Pair2 of its first two
 * types is expected.
 */
package com.welvelia.android.tv.model.common;

public class Triple<T1, T2, T3> extends Pair2<T1, T2> {
    T3 third;

    public Triple(T1 source, T2 compare, T3 third) {
        super(source, compare);
        this.third = third;
    }

    public T3 getThird() {
        return third;
    }
}
