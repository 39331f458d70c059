/*
 * On module completion, asks the subclass through matchesStoredLogin about the module's two
 * reported strings; on a match it flags a reset, turns the app manager off in settings and records
 * notifyFailed() as the last used version. The reset flag then sets the application's
 * login-required state.
 */
package com.welvelia.android.events.listener;

import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.appmanager.init.AppManagerInitialCheckModule;
import com.welvelia.android.modules.Module;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LoginStateListener extends EventListener2 {
	private static final Logger logger = LoggerFactory.getLogger(LoginStateListener.class);
	
	@Override
	public final void onModuleFinished( Module pModule ) {
		// Any other module type throws ClassCastException here.
		AppManagerInitialCheckModule module = ( AppManagerInitialCheckModule )pModule;
		if( true == module.notifyStarted() ) {
			if( true == matchesStoredLogin( module.notifyFinished(), module.notifyFailed() ) ) {
				module.setResetRequired( true );
				
				AppManagerSettings.setAppManagerActive( pModule.getApplication().getContext(), false );
                AppManagerSettings.setLastUsedVersion( pModule.getApplication().getContext(), module.notifyFailed() );
			}
		}
		
		// The flag is read after the check, so a reset already set on the module also triggers
		// onLoginRequired, even when notifyStarted is false.
		if( true == module.isResetRequired() ) {
		    module.getApplication().setLoginRequired( true );
		    onLoginRequired();
		} else {
		    module.getApplication().setLoginRequired( false );
		}
	}

	public abstract void onLoginRequired();
	
	public abstract boolean matchesStoredLogin( final String pLogin, final String pPassword );
}
