package com.welvelia.android.theme.common.view.lifecycle;

import d.b.b_2;
import d.b.c_2;

/**
 * Both hooks do nothing. Extend it to override only the one you need.
 */
public class EmptyLifecycleListener implements LifecycleListener {
    private static final b_2 LOG = c_2.a(EmptyLifecycleListener.class);

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
}
