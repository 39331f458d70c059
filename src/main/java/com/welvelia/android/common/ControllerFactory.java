package com.welvelia.android.common;

import com.welvelia.android.common.screen.ScreenCallbacks;
import com.welvelia.android.common.screen.ScreenFragment;

/**
 * Implemented by a host activity that adds its own callbacks to each screen it hosts.
 */
public interface ControllerFactory {

    ScreenCallbacks createController(ScreenFragment screen);
}
