/*
 * Callback that receives a Throwable; TaskScheduler sends job and callback failures here.
 */
package com.welvelia.android.util.cache;

public interface ErrorHandler2 {

    public void onError(Throwable t);
}
