/*
 * Implements ModuleObserver with empty bodies for all four callbacks, so a subclass overrides only
 * what it needs; ConnectivityListener, LoginStateListener, NetPromoterScoreListener,
 * NetworkErrorListener and ProgressListener each override exactly one, as final.
 */
package com.welvelia.android.events.listener;

import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleEvent;
import com.welvelia.android.modules.ModuleObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventListener2 implements ModuleObserver {
    private static final Logger logger = LoggerFactory.getLogger(EventListener2.class);
    
    @Override
    public void onModuleStarted(Module pModule) {
        
    }

    @Override
    public void onModuleEvent(Module pModule, ModuleEvent pEvent, Object... pObjs) {
        
    }

    @Override
    public void onModuleFinished(Module pModule) {
        
    }

    @Override
    public void onModuleError(Module pModule) {
        
    }
}
