/*
 * Callbacks a module sends while running. Module.run sends error only when the precondition fails,
 * and sends finished after every run, even a failed one.
 */
package com.welvelia.android.modules;

import java.util.EventListener;

public interface ModuleObserver extends EventListener {

    void onModuleStarted(Module module);

    void onModuleEvent(Module module, ModuleEvent event, Object... args);

    void onModuleError(Module module);

    void onModuleFinished(Module module);

}
