/*
 * Generic sink that delivers either a typed value or a CodedException, each with optional extra
 * arguments.
 */
package com.welvelia.android.tv.root.data.source;

import com.welvelia.android.errors.CodedException;

public interface EventDispatcher<T> {


    void dispatchValue(final T data, final Object... extra);

    void dispatchEvent(final CodedException error, final Object... extra);

}
