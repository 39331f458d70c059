/*
 * Reports a result through exactly one of two methods: onSuccess with a value, or onError with an
 * exception.
 */
package com.welvelia.android.upnp;

public interface ResultCallback2<T> {

    void onSuccess(T t);

    void onError(Exception e);
}
