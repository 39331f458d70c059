/*
 * Two callbacks with no arguments, one for start and one for stop.
 */
package com.welvelia.android.theme.common.view.lifecycle;

public interface LifecycleListener {
    public void onStart();
    public void onStop();
}
