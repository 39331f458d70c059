/*
 * Callbacks for module errors with a code and type, for state changes with an all-done flag, and
 * for readiness.
 */
package com.welvelia.android.modules;

import java.util.EventListener;

public interface ModuleListener extends EventListener {

    void onModuleError(int code, Module.ModuleType type ,String s);

    void onStateChanged(final boolean allDone);

    void onReady();

}
