/*
 * Implements LifecycleListener with onStart and onStop methods that both do nothing, so passing it
 * adds no start or stop behaviour.
 */
package com.welvelia.android.theme.common.view.lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmptyLifecycleListener implements LifecycleListener {
    private static final Logger LOG = LoggerFactory.getLogger(EmptyLifecycleListener.class);

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
}
