/*
 * Turns four IpPushModule events into callbacks: registration failure goes to onError with its
 * IpPushError payload, the Google-service event to onProgress with an Integer, the SEA event to
 * onCompleted and the timeout to onCancelled; other events are ignored.
 */
package com.welvelia.android.events.listener;

import com.welvelia.android.appmanager.init.IpPushModule;
import com.welvelia.android.appmanager.init.IpPushModule.IpPushError;
import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

	public abstract class ProgressListener extends EventListener2 {
		private static final Logger logger = LoggerFactory.getLogger(ProgressListener.class);
		
		public ProgressListener() {
		}

		@Override
		public final void onModuleEvent(final Module pModule, final ModuleEvent pEvent, final Object... pObjs) {
			if( pEvent == IpPushModule.IP_PUSH_REGISTRATION_FAILED ) {
				onError( ( IpPushError )pObjs[ 0 ] );
			} else if( pEvent == IpPushModule.IP_PUSH_GOOGLE_SERVICE_FAILED ) {
			  	// Element 0 must be a non-null Integer; null fails on unboxing and another type on
			  	// the cast.
			  	onProgress( ( ( Integer )pObjs[ 0 ] ).intValue() );
			} else if( pEvent == IpPushModule.IP_PUSH_SEA_FAILED ) {
				onCompleted();
			} else if( pEvent == IpPushModule.IP_PUSH_REGISTRATION_TIMEOUT ) {
				onCancelled();
			}
		}
		
	    public abstract void onProgress( final int pProgress );
	    
	    public abstract void onCompleted();
	    
	    public abstract void onError( final IpPushError pError );
	    
	    public abstract void onCancelled();
	}
